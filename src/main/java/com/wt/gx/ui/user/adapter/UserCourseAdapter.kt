/*
 * Lists the user's courses. Each CourseResp icon is loaded through ImageUtil, and the title and
 * the end date, prefixed with "有效期至", are shown as text. Whole-row taps go out as item-child
 * clicks on itemLayout.
 */
package com.wt.gx.ui.user.adapter

import android.graphics.Color

import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.bean.CourseResp

class UserCourseAdapter(recyclerView: RecyclerView?) :
    BGARecyclerViewAdapter<CourseResp>(recyclerView, R.layout.fragment_user_course_item) {
    override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
        helper.setItemChildClickListener(R.id.itemLayout)
    }

    override fun fillData(helper: BGAViewHolderHelper,
                          position: Int,
                          model: CourseResp) {
        val courseImg = helper.getImageView(R.id.img_course)
        ImageUtil.getInstance().loadImage(mContext, courseImg, model?.icon)
        val courseName = helper.getTextView(R.id.text_name)
        courseName.setText(model?.title)
        helper.setText(R.id.text_end_date, "有效期至" + model?.end_time)
        // Only is_valid 1 gets the dark title colour, and every other value greys the title. Both
        // branches set a colour, so a recycled row never keeps the previous course's shade.
        if (model?.is_valid == 1) {
            courseName.setTextColor(Color.parseColor("#050505"))
        } else {
            courseName.setTextColor(Color.parseColor("#999999"))
        }
    }

}
