/*
 * Starts an Alipay payment from an order info string and reports the outcome to an IAliPayCallback
 * on the main thread. onAliPayAction runs PayTask.payV2 on a new thread, because the call blocks
 * until the payment flow ends. It then posts the result map to a main-looper Handler, which wraps
 * the map in AliPayResult and calls aliPaySuccess or aliPayFail.
 */
package com.wt.gx.utils.pay.alipay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.valtavia.library.utils.log.HHLog
import com.wt.gx.pro.ProAct

/**
 * 支付宝支付
 */
class AliPayUtils(activity: ProAct, callBack: IAliPayCallback) {
    var ICallback: IAliPayCallback
    var PAY_MESSAGE_CODE = 10000
    var mCurtActivity: ProAct

    init {
        ICallback = callBack
        mCurtActivity = activity
    }

    fun onAliPayAction(orderInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(mCurtActivity as Activity)
            // The second argument asks the SDK to show its loading indicator.
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = PAY_MESSAGE_CODE
            msg.obj = result
            handler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    var handler: Handler = object : Handler(
        Looper
            .getMainLooper()
    ) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            HHLog.w("支付宝支付结果：" + msg.toString())
            if (msg.what == PAY_MESSAGE_CODE) {
                @Suppress("UNCHECKED_CAST") val result = msg.obj as Map<String?, String?>
                val payResult = AliPayResult(result)
                val resultStatus = payResult.resultStatus
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    if (ICallback != null) ICallback?.aliPaySuccess()
                } else {
                    // Any status other than 9000, including a null status, goes to aliPayFail with
                    // the parsed result.
                    if (ICallback != null) ICallback?.aliPayFail(payResult)
                }
            }
        }
    }
}
