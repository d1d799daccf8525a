/*
 * Binds InformationResp items to item_information rows: the icon is loaded through ImageUtil into
 * item_iv_img, and title and bref fill the two text views.
 */
package com.wt.gx.ui.information.adapter

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.InformationResp

class InformationAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<InformationResp>(recyclerView, R.layout.item_information){
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Registers itemLayout for child clicks, so a listener set by the host receives taps on
        // the whole row.
        helper.setItemChildClickListener(R.id.itemLayout);
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: InformationResp) {
        val ivImg=helper.getImageView(R.id.item_iv_img);
        ImageUtil.getInstance().loadImage(mContext,ivImg,model.icon);

        helper.setText(R.id.item_tv_title,model.title);
        helper.setText(R.id.text_info,model.bref);
    }
}
