/*
 * Renders product cards in a list. Each row shows the title with the current search keyword
 * colored, the price prefixed with a yen sign, and an icon loaded through ImageUtil and forced to
 * a square. Taps on itemLayout go to the adapter's item-child click listener. Set mKeyword before
 * rows are bound, because changing it does not redraw rows already shown.
 */
package com.wt.gx.ui.shop.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.bean.ShopResp

class ShopAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<ShopResp>(recyclerView, R.layout.item_shop) {

    /**
     * When empty, titles are shown plain. The match is case-sensitive, and only the first
     * occurrence is colored because indexOf returns the first index.
     */
    var mKeyword: String = ""

    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: ShopResp) {
        val tv_title = helper.getTextView(R.id.tv_title)
        val value = model.title
        if (mKeyword.isNotEmpty()) {
            val builder = SpannableStringBuilder(value)
            val start = value.indexOf(mKeyword)
            // Highlight the keyword only when the title contains it
            if (start >= 0) {
                builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#DE3B3B")),
                    start, start + mKeyword.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            tv_title.text = builder
        } else {
            tv_title.text = value
        }

        helper.setText(R.id.text_price, "¥" + model.price)


        //图片
        val iconImageView = helper.getImageView(R.id.img_shop)
        ImageUtil.getInstance().loadImage(mContext, iconImageView, model.icon)
        // Two columns share the screen width minus Apps.dp2px(30f). For example, a width of 1080
        // and a dp2px result of 90 give (1080 - 90) / 2 = 495 for both the width and the height.
        val itemWidth = (Apps.getPhoneWidth() - Apps.dp2px(30f)) / 2
        val para = iconImageView.layoutParams
        para.width = itemWidth
        para.height = itemWidth
        iconImageView.layoutParams = para
    }

}
