/*
 * Routes a payment to Alipay or WeChat Pay by payType, first copying this instance's order type
 * into the shared PayContact.ORDER_TYPE. Only the Alipay path receives the callback, and a payType
 * other than 1 or 2 does nothing.
 */
package com.wt.gx.utils.pay

import com.wt.gx.pro.ProAct
import com.wt.gx.utils.pay.alipay.AliPayUtils
import com.wt.gx.utils.pay.alipay.IAliPayCallback
import com.wt.gx.utils.pay.wxpay.WXPayUtils

class PayUtils(
    activity: ProAct,
    orderType: Int,
    callBack: IAliPayCallback
) {
    var mCurtActivity: ProAct = activity
    var ICallback: IAliPayCallback

    var mOrderType = 1

    init {
        mOrderType = orderType
        ICallback = callBack
    }

    /**
     * 支付
     * @param payType  1:支付宝  2:微信
     * @param orderInfo 订单信息
     */
    fun onPayAction(payType: Int, orderInfo: String) {
        PayContact.ORDER_TYPE = mOrderType
        if (payType == 1) {
            AliPayUtils(mCurtActivity, ICallback).onAliPayAction(orderInfo)
        } else if (payType == 2) {
            WXPayUtils(mCurtActivity).onWXPayAction(orderInfo)
        }
    }
}
