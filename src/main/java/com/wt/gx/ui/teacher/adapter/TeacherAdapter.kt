/*
 * Binds TeacherResp models to item_teacher rows in a RecyclerView; BGA's base adapter calls
 * setItemChildListener when a view holder is created and fillData for each position to fill that
 * row.
 */
package com.wt.gx.ui.teacher.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.TeacherResp

class TeacherAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<TeacherResp>(recyclerView, R.layout.item_teacher) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        // Taps anywhere on the row reach whatever item-child click listener the host sets on this
        // adapter.
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: TeacherResp) {
        val imgAvatar = helper.getImageView(R.id.img_avatar)

        ImageUtil.getInstance().loadImage(mContext, imgAvatar, model.icon)
        helper.setText(R.id.text_name, model.title)
        helper.setText(R.id.text_info, model.bref)

    }

}
