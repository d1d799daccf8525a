/*
 * Binds each BrandResp to an item_home_catalog row, putting its title in text_title and loading
 * its icon into img_icon through the shared ImageUtil instance.
 */
package com.wt.gx.ui.home.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.BrandResp

class HomeCatalogAdapter(recyclerView: RecyclerView) :
    BGARecyclerViewAdapter<BrandResp>(recyclerView, R.layout.item_home_catalog) {
    override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
        // Only itemLayout is registered, so the host's child-click listener reports taps on that
        // view and no other.
        helper!!.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: BrandResp?) {
        helper!!.setText(R.id.text_title, model!!.title)

        val imgView = helper.getImageView(R.id.img_icon)
        ImageUtil.getInstance().loadImage(mContext, imgView, model!!.icon)
    }
}
