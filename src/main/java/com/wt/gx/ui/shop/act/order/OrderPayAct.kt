/*
 * Runs a checkout screen for a prepaid order passed in the launching intent: it shows the price,
 * lets the user pick a payment channel, asks the server for payment parameters and hands them to
 * PayUtils. The field mPayType is shared state. The two row clicks set it, setPayType redraws the
 * check marks from it, and onPayOrderAction sends it as pay_type and as the channel for PayUtils.
 * initData seeds mCurrentTime from the order and starts a one-second TimingThread whose onLoading
 * callback counts the payment time down. A back press goes through a confirmation dialog, and
 * onDestroy stops the timer.
 */
package com.wt.gx.ui.shop.act.order

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.OrderPrepayResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.dialog.TipsDialogLabel
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.utils.pay.PayUtils
import com.wt.gx.utils.pay.alipay.AliPayResult
import com.wt.gx.utils.pay.alipay.IAliPayCallback
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.wxapi.WXPayEntryActivity
import org.json.JSONObject

class OrderPayAct : ProAct(), TimingThread.ITimingThreadListener {
    /**
     * Channel choice: 0 until a row is tapped, 1 after the zfb row, 2 after the wx row;
     * onPayOrderAction refuses to continue while it is 0.
     */
    var mPayType = 0
    private var timingThread: TimingThread? = null
    /**
     * Remaining payment seconds, taken from zfend_time and lowered by one per timer tick; for
     * example, 3725 is shown as 01:02:05.
     */
    private var mCurrentTime: Long? = 0

    override fun getLayoutId(): Int {
        return R.layout.act_order_pay
    }

    override fun initView() {
        setTitle("收银台")
        isInterceptBack(true)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.wx_layout).setOnClickListener {
            mPayType = 2
            setPayType()
        }
        findViewById<RelativeLayout>(R.id.zfb_layout).setOnClickListener {
            mPayType = 1
            setPayType()
        }
        findViewById<MediumTextView>(R.id.btn_pay).setOnClickListener {
            onPayOrderAction()
        }
    }


    override fun initData() {
        val prepayOrder = this.prepayOrder
        // With no order in the intent this returns after the toast, so the price is not shown and
        // the timer is never started.
        if (prepayOrder == null) {
            showToast("订单信息有误")
            return
        }
        findViewById<BoldTextView>(R.id.text_pay_price).text = stringToFormat(prepayOrder.pay_price.toString())
        mCurrentTime = prepayOrder.zfend_time
        findViewById<MediumTextView>(R.id.text_end_minutes).text = "下单后请在24小时内付款，超时未付款的订单将被关闭"
        // The timer is created only once and then reused, with a 1000 ms delay that makes
        // onLoading a per-second tick.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    private fun setPayType() {
        findViewById<ImageView>(R.id.img_choose_wx).setImageResource(R.mipmap.pic_check_normal)
        findViewById<ImageView>(R.id.img_choose_zfb).setImageResource(R.mipmap.pic_check_normal)
        if (mPayType == 1) {
            findViewById<ImageView>(R.id.img_choose_zfb).setImageResource(R.mipmap.pic_check_select)
        } else if (mPayType == 2) {
            findViewById<ImageView>(R.id.img_choose_wx).setImageResource(R.mipmap.pic_check_select)
        }
    }

    /**
     * Reads the order again from the intent extras, under key "prepayOrder", on each access; it
     * returns null when the intent has no extras bundle.
     */
    private val prepayOrder: OrderPrepayResp?
        private get() {
            val extras = intent.extras ?: return null
            return extras.getSerializable("prepayOrder") as OrderPrepayResp
        }

    /**
     * Used when channel 2 is chosen but WXPayUtils reports the WeChat app as missing; the title
     * and text are set after show().
     */
    fun showErrorDialog() {
        val dialog = TipsDialog(context)
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能使用微信支付")
    }

    /**
     * Checks run in order (a channel chosen, an order present, and for channel 2 the WeChat app
     * installed), and each failure returns before the loading indicator or any request starts.
     */
    private fun onPayOrderAction() {
        if (mPayType == 0) {
            showToast("请选择支付方式")
            return
        }
        val order = prepayOrder
        if (order == null) {
            showToast("订单信息有误")
            return
        }
        if (mPayType == 2) {
            val wxAppInstalled = WXPayUtils.isWxAppInstalled(context)
            HHLog.w("是否安装微信：$wxAppInstalled")
            if (!wxAppInstalled) {
                //未安装微信
                showErrorDialog()
                return
            }
        }
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_number"] = order.order_number!!
        map["pay_type"] = mPayType.toString()
        // screen_type is always sent as "2", whichever channel is chosen.
        map["screen_type"] = "2"
        onRequestAction(HttpUrls.ORDER_PAY_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                hideLoading()
                // The order id is written to the shared PayContact.ORDER_ID before payment starts,
                // so it is set for either channel.
                PayContact.ORDER_ID = order.order_id!!
                // The response's "data" value is passed as a raw string to PayUtils as the payment
                // info for the chosen channel.
                val orderInfo = JSONObject(response).getString("data")
                // On success this callback opens WXPayEntryActivity with payType 1 and payStatus
                // 1; on failure it shows result.memo as a toast.
                val pay = PayUtils(this@OrderPayAct, 2, object : IAliPayCallback{
                    override fun aliPaySuccess() {
                        val bundle = Bundle()
                        bundle.putInt("payType", 1)
                        bundle.putInt("payStatus", 1)
                        onIntent(WXPayEntryActivity::class.java, bundle)
                    }

                    override fun aliPayFail(result: AliPayResult) {
                        showToast(result.memo)
                    }

                })
                pay.onPayAction(mPayType, orderInfo)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String?) {}
        })
    }

    override fun onLoading() {
        // Finishes the screen when the count is exactly 0; each tick shows the current count as
        // HH:MM:SS and then subtracts one.
        if (mCurrentTime != null && mCurrentTime == 0L) {
            finish()
        }
        findViewById<MediumTextView>(R.id.text_end_time).setText("支付剩余时间：" + getTimeFormat(mCurrentTime!!))
        mCurrentTime = mCurrentTime!! - 1
    }

    /**
     * Splits a second count into hours, minutes and seconds, padding values below 10 with a zero;
     * hours have no cap, so 90061 gives 25:01:01.
     */
    fun getTimeFormat(time: Long): String {
        val hours = time / 3600
        val minutes = time % 3600 / 60
        val seconds = time % 3600 % 60
        val hoursText = if (hours < 10) "0$hours" else hours.toString()
        val minutesText = if (minutes < 10) "0$minutes" else minutes.toString()
        val secondsText = if (seconds < 10) "0$seconds" else seconds.toString()
        return "$hoursText:$minutesText:$secondsText"
    }

    /**
     * Runs the base back handling first, then asks for confirmation instead of closing straight
     * away.
     */
    public override fun onBackAction() {
        super.onBackAction()
        val tipsDialog = TipsDialogLabel(context, object : TipsDialogLabel.OnClick {
            override fun click(v: View?) {
                // Only 放弃 (tv_cancel) closes the screen; 继续付款 keeps the payment open.
                if (v!!.id == R.id.tv_cancel) {
                    finish()
                }
            }
        })
        tipsDialog.show()
        tipsDialog.setTipsTitle("温馨提示")
        tipsDialog.setTips("是否放弃本次付款")
        tipsDialog.setCancelText("放弃")
        tipsDialog.setConfirmText("继续付款")
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        // Stopping and dropping the timer ends the onLoading ticks once the screen is destroyed.
        if (timingThread != null) {
            timingThread!!.stopThread()
            timingThread = null
        }
    }
}
