/*
 * Binds CourseResp models to item_teacher_course rows showing an icon, title, brief, price and
 * study count, and reports row taps through the adapter's item-child click listener.
 */
package com.wt.gx.ui.teacher.adapter

import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.CourseResp

class TeacherCourseAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CourseResp>(recyclerView, R.layout.item_teacher_course) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CourseResp) {
        ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.img_icon_small), model.icon)
        helper.setText(R.id.text_title_hor, model.title)
        helper.setText(R.id.text_remark_hor, model.bref)
        // The price goes through the model's StringFormatToTwo before the ￥ prefix is added.
        helper.setText(R.id.text_price_hor, "￥"+model.StringFormatToTwo(model.price))
        // The study count is followed by a fixed suffix, so a study_num of 12 renders as 12人学过.
        helper.setText(R.id.text_sales_hor, "${model.study_num}人学过")
    }

}
