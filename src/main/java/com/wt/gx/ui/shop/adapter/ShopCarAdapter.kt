/*
 * Binds shopping-cart rows and lets the screen switch between normal and edit mode. A full bind
 * fills the image, title, price, quantity, spec, stock badge and check icon. A bind that carries
 * payloads refreshes only the quantity, stock badge and check icon, so the cover image is not
 * loaded again. Mode changes go through setCheckEditor, which redraws every row, while one row's
 * quantity or selection can be refreshed with a partial notify.
 */
package com.wt.gx.ui.shop.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGARecyclerViewHolder
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.ShopCarBean

class ShopCarAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ShopCarBean>(recyclerView, R.layout.act_car_item) {

    /**
     * 是否是编辑状态
     */
    var isEditor: Boolean = false

    fun setCheckEditor(isEdit: Boolean) {
        isEditor = isEdit
        notifyDataSetChanged()
    }

    /**
     * A click on any of these five views reaches the item-child click listener with the row
     * position. The host tells add, remove, check, delete and row taps apart by view id.
     */
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
        helper.setItemChildClickListener(R.id.iv_check_state)
        helper.setItemChildClickListener(R.id.iv_add)
        helper.setItemChildClickListener(R.id.iv_remove)
        helper.setItemChildClickListener(R.id.del_layout)
    }

    /**
     * Both onBindViewHolder overrides bind rows themselves and do not call this.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ShopCarBean) {

    }

    override fun onBindViewHolder(holder: BGARecyclerViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind, so the work is passed to the two-argument
        // overload.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        val item = mData[position]
        val helper = holder.viewHolderHelper
        helper.setText(R.id.text_num, item.num.toString())

        val imageCheck = helper.getImageView(R.id.iv_check_state)
        val imgStock = helper.getImageView(R.id.img_stock)
        // A kc_status of 1 shows pic_car_sold_out and 2 shows pic_car_stock_no_enough. Any other
        // value hides the badge. The full bind repeats the same mapping.
        when (item.kc_status) {
            1 -> {
                imgStock.visibility = View.VISIBLE
                imgStock!!.setImageResource(R.mipmap.pic_car_sold_out)
            }
            2 -> {
                imgStock.visibility = View.VISIBLE
                imgStock!!.setImageResource(R.mipmap.pic_car_stock_no_enough)
            }
            else -> {
                imgStock.visibility = View.GONE
            }
        }
        // In edit mode every row shows its isSelect state, including rows with kc_status 1 or 2.
        // Outside edit mode, rows with kc_status 1 or 2 show pic_agree_select whatever isSelect
        // holds.
        if (isEditor) {
            if (item.isSelect) {
                imageCheck.setImageResource(R.mipmap.pic_check_theme_selected)
            } else {
                imageCheck.setImageResource(R.mipmap.pic_check_theme_normal)
            }
        } else {
            //如果是失效宝贝
            if (item.kc_status == 1 || item.kc_status == 2) {
                imageCheck.setImageResource(R.mipmap.pic_agree_select)
            } else {
                if (item.isSelect) {
                    imageCheck.setImageResource(R.mipmap.pic_check_theme_selected)
                } else {
                    imageCheck.setImageResource(R.mipmap.pic_check_theme_normal)
                }
            }
        }
    }

    override fun onBindViewHolder(viewHolder: BGARecyclerViewHolder, position: Int) {
        val item = mData[position]
        val helper = viewHolder.viewHolderHelper
        //图片
        val imageCover = helper.getImageView(R.id.img_avatar)
        ImageUtil.getInstance().loadImage(mContext, imageCover, item.spec_icon)
        helper.setText(R.id.tv_title, item.title)
        // The price is passed through the bean's StringFormatToTwo as a string rather than shown
        // raw.
        helper.setText(R.id.text_price, item.StringFormatToTwo(item.price.toString()))
        helper.setText(R.id.text_num, item.num.toString())
        helper.setText(R.id.text_spec, item.spec_title)

        val imageCheck = helper.getImageView(R.id.iv_check_state)
        val imgStock = helper.getImageView(R.id.img_stock)
        when (item.kc_status) {
            1 -> {
                imgStock.visibility = View.VISIBLE
                imgStock!!.setImageResource(R.mipmap.pic_car_sold_out)
            }
            2 -> {
                imgStock.visibility = View.VISIBLE
                imgStock!!.setImageResource(R.mipmap.pic_car_stock_no_enough)
            }
            else -> {
                imgStock.visibility = View.GONE
            }
        }
        if (isEditor) {
            if (item.isSelect) {
                imageCheck.setImageResource(R.mipmap.pic_check_theme_selected)
            } else {
                imageCheck.setImageResource(R.mipmap.pic_check_theme_normal)
            }
        } else {
            //如果是失效宝贝
            if (item.kc_status == 1 || item.kc_status == 2) {
                imageCheck.setImageResource(R.mipmap.pic_agree_select)
            } else {
                if (item.isSelect) {
                    imageCheck.setImageResource(R.mipmap.pic_check_theme_selected)
                } else {
                    imageCheck.setImageResource(R.mipmap.pic_check_theme_normal)
                }
            }
        }
    }

}
