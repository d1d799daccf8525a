/*
 * Binds brand rows, showing each title and loading its icon with ImageUtil. Taps on itemLayout go
 * to the adapter's item-child click listener, which the host screen handles.
 */
package com.wt.gx.ui.shop.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.BrandResp

class ShopNavigationAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.fragment_tab_shop_navigation_item) {


    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)

    }

    /**
     * Only the title and icon are bound; unlike ShopAdapter, no image sizing is done here.
     */
    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: BrandResp) {
        helper.setText(R.id.tv_title, model.title)
        val imageView = helper.getImageView(R.id.img_brand)
        ImageUtil.getInstance().loadImage(mContext, imageView, model.icon)

    }

}
