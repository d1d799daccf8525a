/*
 * Shows the page after a VIP purchase, reusing the course pay-success layout. The toolbar and the
 * order-query button are hidden, and the success texts are set. The course button is relabelled as
 * the personal-centre entry and returns to the member screen.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View

import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProFragment
import com.wt.gx.wxapi.WXPayEntryActivity

class UserMemberPaySuccssFragment: ProFragment() {
    override fun initView() {
        hideToolbar()
        requireView().findViewById<MediumTextView>(R.id.text_tip_title).text = "操作成功！"
        requireView().findViewById<MediumTextView>(R.id.text_tip_msg).text = "您已成功开通VIP"
        requireView().findViewById<MediumTextView>(R.id.text_query_order).visibility = View.GONE
        requireView().findViewById<MediumTextView>(R.id.text_query_course).text = "个人中心"
    }

    override fun initListener() {
        requireView().findViewById<MediumTextView>(R.id.text_query_course).setOnClickListener {
            (context as WXPayEntryActivity).goToUserMember()
        }
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_course_pay_success
    }

}
