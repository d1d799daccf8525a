/*
 * Shows the page after a course purchase succeeds, with the toolbar hidden. Its two buttons hand
 * off to the host WXPayEntryActivity: one queries the order, and the other opens the details of
 * the course whose id is in PayContact.COURSE_ID.
 */
package com.wt.gx.ui.course.fragment

import android.os.Bundle
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProFragment
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.wxapi.WXPayEntryActivity

/**
 * 课程购买成功页面
 */

class CoursePaySuccssFragment : ProFragment() {

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_course_pay_success
    }

    override fun initView() {
        hideToolbar()
    }

    override fun initData() {

    }

    override fun initListener() {
        requireView().findViewById<MediumTextView>(R.id.text_query_order)
            .setOnClickListener {
                (context as WXPayEntryActivity).onQueryCourseOrderAction()
            }
        requireView().findViewById<MediumTextView>(R.id.text_query_course)
            .setOnClickListener {
                (context as WXPayEntryActivity).onQueryCourseDetailsAction(PayContact.COURSE_ID)
            }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

}
