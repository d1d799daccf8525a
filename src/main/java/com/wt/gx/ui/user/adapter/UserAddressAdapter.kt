/*
 * Lists saved addresses, one act_user_address_item per AddressResp, showing name, phone and the
 * pro_zone text joined directly to the street address. A default address gets a tag with a
 * coloured rounded background in front of its text. The isChoose flag switches the rows between
 * edit mode, where each row shows an edit icon, and selection mode, where the same ImageView shows
 * a check mark only on the selected address. The row, the edit icon and the delete area each raise
 * item-child clicks for the owning screen.
 */
package com.wt.gx.ui.user.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.wt.gx.R
import com.wt.gx.http.bean.AddressResp
import com.wt.gx.weight.RadiusBackgroundSpan

class UserAddressAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<AddressResp>(recyclerView, R.layout.act_user_address_item) {
    /**
     * fillData reads this for every row, so set it (directly or through isChooseAddress) before
     * the data is bound or refreshed.
     */
    var isChoose = false

    fun isChooseAddress(ischoose: Boolean) {
        isChoose = ischoose
    }

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.img_edit)
        helper.setItemChildClickListener(R.id.del_layout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: AddressResp) {

        helper.setText(R.id.text_name, model?.getUsername())
        helper.setText(R.id.text_phone, model?.getMobile())
        val tvAddress = helper.getView<TextView>(R.id.text_address)
        val address: String = model?.pro_zone + model?.address
        if (model?.is_default == 1) {
            val colorDefault = "#BA8734"
            val textDefault = " 默认   "
            val spannable = SpannableString("$textDefault$address")
            // Both spans cover indexes 0 to 3 of the six-character prefix " 默认   ": the leading
            // space, the two characters and one space. The two trailing spaces stay uncoloured and
            // separate the tag from the address.
            spannable.setSpan(RadiusBackgroundSpan(Color.parseColor(colorDefault), 16), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) //设置不同背景色
            spannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) //设置不同字体色
            tvAddress.text = spannable
        } else {
            tvAddress.text = address
        }
        val imgEdit = helper.getImageView(R.id.img_edit)
        // The image resource and visibility are set on every path, so a recycled row never keeps
        // the other mode's icon or a hidden state.
        if (!isChoose) {
            imgEdit.visibility = View.VISIBLE
            imgEdit.setImageResource(R.mipmap.pic_address_edit)
        } else {
            imgEdit.setImageResource(R.mipmap.pic_true_yellow)
            // In selection mode, only the model whose isSelect() is true shows the check mark.
            // GONE removes the icon's space on every other row.
            if (model?.isSelect() == true) {
                imgEdit.visibility = View.VISIBLE
            } else {
                imgEdit.visibility = View.GONE
            }
        }
    }
}
