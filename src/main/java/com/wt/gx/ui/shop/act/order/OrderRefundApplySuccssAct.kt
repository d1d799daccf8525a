/*
 * Confirmation screen shown after a return application is submitted. Its only handler is the
 * details button, which reads the orderId and refundType intent extras, opens one of two
 * refund-details screens with that orderId, then finishes itself.
 */
package com.wt.gx.ui.shop.act.order

import android.os.Bundle
import android.view.View
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.act.UserRefundDetailsAct

/**
 * 申请退货提交成功
 */
class OrderRefundApplySuccssAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_apply_success
    }

    override fun initData() {

    }

    override fun initView() {
        setTitle("")
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_refund_details).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // A missing refundType extra, or no extras at all, reads as -1 and picks
                // OrderRefundDetailsAct; any other value picks UserRefundDetailsAct.
                if (getRefundType()==-1){
                    val bundle = Bundle()
                    bundle.putInt("orderId",getOrderId())
                    onIntent(OrderRefundDetailsAct::class.java,bundle)
                }else{
                    // closeActivity is issued before onIntent, so the close comes first and the
                    // new details screen opens after it.
                    closeActivity(UserRefundDetailsAct::class.java)
                    val bundle = Bundle()
                    bundle.putInt("orderId",getOrderId())
                    onIntent(UserRefundDetailsAct::class.java,bundle)
                }
                finish()
            }

        })
    }

    fun getOrderId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId",0)
    }

    fun getRefundType(): Int {
        val bundle = intent.extras ?: return -1
        return bundle.getInt("refundType",-1)
    }

}
