/*
 * Confirms that a review was submitted, and its details link passes the same "orderId" on to
 * OrderCommentListAct. It then finishes itself, so going back from the list skips this screen.
 */
package com.wt.gx.ui.shop.act.order

import android.os.Bundle

import com.wt.gx.R
import com.wt.gx.pro.ProAct

import kotlinx.android.synthetic.main.act_order_comment_success.*

class OrderCommentSuccssAct : ProAct() {

    override fun initView() {
        setTitle("提交成功")
    }

    override fun initData() {

    }

    override fun initListener() {
        text_comment_details.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderId", getOrderId())
            onIntent(OrderCommentListAct::class.java, bundle)
            finish()
        }
    }

    // Gives 0 when there are no extras or no "orderId".
    fun getOrderId(): Int {
        intent.extras ?: return 0
        return intent.extras!!.getInt("orderId", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_comment_success
    }
}
