package com.wt.gx.ui.teacher.act

import android.os.Bundle
import android.view.Gravity
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.TeacherResp
import com.wt.gx.interface_.IAuthInfoInterface
import com.wt.gx.presenter.AuthInfoPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.StringUtils
import com.wt.gx.utils.dialog.ConstellationDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.utils.pay.PayUtils
import com.wt.gx.utils.pay.alipay.AliPayResult
import com.wt.gx.utils.pay.alipay.IAliPayCallback
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.wxapi.WXPayEntryActivity

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONObject

/**
 * 服务预约确认订单
 */
class TeacherOrderConfirmAct : ProAct(), IAuthInfoInterface {

    var mAuthInfoPresenter: AuthInfoPresenter? = null
    var mSelectCalendar: Calendar? = null
    /**
     * Half-hour slots from 09:00 through 22:00, 27 entries. The time dialog reports an index into
     * this list.
     */
    var mTimes = arrayListOf(
        "09:00",
        "09:30",
        "10:00",
        "10:30",
        "11:00",
        "11:30",
        "12:00",
        "12:30",
        "13:00",
        "13:30",
        "14:00",
        "14:30",
        "15:00",
        "15:30",
        "16:00",
        "16:30",
        "17:00",
        "17:30",
        "18:00",
        "18:30",
        "19:00",
        "19:30",
        "20:00",
        "20:30",
        "21:00",
        "21:30",
        "22:00"
    )
    /**
     * Payment choice. -1 means none picked, 1 is set by the zfb row and 2 by the wx row. The value
     * is sent as pay_type and also passed to PayUtils.onPayAction.
     */
    var mPayStatus = -1


    override fun getLayoutId(): Int {
        return R.layout.act_teacher_order_confirm
    }

    override fun initView() {
        setTitle("预约老师")
        initWebView()
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.date_layout).setOnClickListener {
            showDateDialog()
        }
        findViewById<RelativeLayout>(R.id.time_layout).setOnClickListener {
            showTimeDialog()
        }
        findViewById<RelativeLayout>(R.id.wx_layout).setOnClickListener {
            findViewById<ImageView>(R.id.img_choose_wx).setImageResource(R.mipmap.pic_check_select)
            findViewById<ImageView>(R.id.img_choose_zfb).setImageResource(R.mipmap.pic_check_normal)
            mPayStatus = 2
        }
        findViewById<RelativeLayout>(R.id.zfb_layout).setOnClickListener {
            findViewById<ImageView>(R.id.img_choose_wx).setImageResource(R.mipmap.pic_check_normal)
            findViewById<ImageView>(R.id.img_choose_zfb).setImageResource(R.mipmap.pic_check_select)
            mPayStatus = 1
        }
        // Checks run in order: date, time, payment method, then the WeChat install check. The
        // first failure shows its message and stops before any request is sent.
        findViewById<MediumTextView>(R.id.text_pay).setOnClickListener {
            if (mSelectCalendar == null) {
                showToast("请选择预约日期")
                return@setOnClickListener
            }
            val time = findViewById<MediumTextView>(R.id.text_time).text.toString()
            if (time.isEmpty()) {
                showToast("请选择预约时间")
                return@setOnClickListener
            }
            if (mPayStatus == -1) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }
            // Only the WeChat choice checks that the app is installed. The zfb choice goes
            // straight to submission.
            if (mPayStatus == 2) {
                if (!WXPayUtils.isWxAppInstalled(getContext())) {
                    showErrorDialog()
                    return@setOnClickListener
                }
            }
            onSubmitOrderAction()
        }
    }


    override fun initData() {
        setCourseDetails()
        setAppointmentDate()
        if (mAuthInfoPresenter == null) {
            mAuthInfoPresenter = AuthInfoPresenter(this)
        }
        showLoading("")
        // The loaded content comes back through setAuthInfo and is shown in the WebView.
        mAuthInfoPresenter!!.onLoadAuthInfoAction(3)
    }


    private fun initWebView() {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        // Text zoom is fixed at 100 percent, so the system font-size setting does not rescale the
        // HTML text.
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
    }


    private fun setCourseDetails() {
        val data = getTeacherInfo() ?: run {
            showToast("老师信息有误！")
            finish()
            return
        }
        ImageUtil.getInstance().loadImage(mContext, findViewById<BGAImageView>(R.id.img_icon), data.icon)
        findViewById<MediumTextView>(R.id.text_title).text = data.title
        findViewById<BoldTextView>(R.id.text_price).text =
            "￥" + stringToFormat(data.price.toString())
    }


    fun setAppointmentDate() {
        if (mSelectCalendar == null) {
            // Clears the date text when no date has been picked, as happens on the first call from
            // initData.
            findViewById<MediumTextView>(R.id.text_date).text = ""
        } else {
            findViewById<MediumTextView>(R.id.text_date).text = getFormatDate(mSelectCalendar!!)
        }
    }


    private fun getTeacherInfo(): TeacherResp? {
        val bundle = intent.extras ?: return null
        // Returns null when the activity has no extras or no "teacherInfo" entry. setCourseDetails
        // then finishes the activity.
        return (bundle.getSerializable("teacherInfo") as TeacherResp?) ?: return null
    }

    private fun getFormatDate(date: Calendar): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        return sdf.format(date.timeInMillis)
    }


    fun showDateDialog() {
        // The picker starts at the chosen date, or at the current time before one is chosen.
        // mSelectCalendar itself stays null until the picker reports a date.
        val current = mSelectCalendar ?: Calendar.getInstance()
        val start = Calendar.getInstance()
        // The range starts tomorrow, so today cannot be picked.
        start.add(Calendar.DAY_OF_MONTH, 1)
        val end = Calendar.getInstance()
        // Calendar months are zero-based, so month 1 here is February of 2200.
        end.set(2200, 1, 1, 0, 0, 0)
        val pvTime = TimePickerBuilder(getContext(), OnTimeSelectListener { date, v ->
            val calendar = Calendar.getInstance()
            calendar.time = date
            mSelectCalendar = calendar
            setAppointmentDate()
        }).apply {
            // Only year, month and day columns are shown. The time of day comes from the separate
            // time dialog.
            setType(booleanArrayOf(true, true, true, false, false, false))
            isDialog(true)
            setTitleText("选择预约日期")
            setSubmitColor(ContextCompat.getColor(getContext()!!, R.color.select_color))
            setCancelColor(ContextCompat.getColor(getContext()!!, R.color.edit_hint))
            setDividerColor(ContextCompat.getColor(getContext()!!, R.color.line))
            setTextColorCenter(ContextCompat.getColor(getContext()!!, R.color.select_color))
            setDate(current)
            setRangDate(start, end)
            isAlphaGradient(true)
        }.build()
        val dialog = pvTime.dialog

        if (dialog != null) {
            //以下代码改为自己的样式布局
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )

            params.leftMargin = 0
            params.rightMargin = 0
            pvTime.dialogContainerLayout.layoutParams = params
            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM)//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f)
            }
        }
        pvTime.show()
    }


    fun showTimeDialog() {
        ConstellationDialog(getContext()!!, object : ConstellationDialog.OnClick {
            override fun click(position: Int) {
                findViewById<MediumTextView>(R.id.text_time).text = mTimes[position]
            }
        }).apply {
            show()
            setTipsTitle("选择预约时间")
            setDataList(mTimes)
        }
    }

    fun showErrorDialog() {
        TipsDialog(getContext()).apply {
            show()
            setTipsTitle("温馨提示")
            setTips("请先下载微信APP，才能使用微信支付")
        }
    }


    //提交支付
    private fun onSubmitOrderAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        // setCourseDetails already finished the activity when the teacher info was missing, so it
        // is expected here.
        val info = getTeacherInfo()!!
        params["teacher_id"] = info.id.toString()
        val date = getFormatDate(mSelectCalendar!!)
        val time = findViewById<MediumTextView>(R.id.text_time).text.toString()
        // The date from getFormatDate, a space, then the chosen slot. For example "yyyy-MM-dd"
        // followed by " 09:30".
        params["expect_time"] = "$date $time"
        onRequestAction(
            HttpUrls.TEACHER_SUBMIT_ORDER_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonObject = JSONObject(response).optJSONObject("data")
                    val orderNumber = jsonObject.optString("order_number")
                    val orderId = jsonObject.optInt("order_id")
                    val payPrice = jsonObject.optDouble("pay_price")
                    // A zero or negative price skips the payment call and opens the result screen
                    // as paid. The loading shown by onSubmitOrderAction is hidden here, because
                    // this request's onRequestFinish does nothing.
                    if (payPrice <= 0) {
                        hideLoading()
                        // PayContact.ORDER_ID and ORDER_TYPE are set before the result screen
                        // starts.
                        PayContact.ORDER_ID = orderId
                        PayContact.ORDER_TYPE = 3
                        val bundle = Bundle()
                        bundle.putInt("payType", 1)
                        bundle.putInt("payStatus", 1)
                        onIntent(WXPayEntryActivity::class.java, bundle)
                        finish()
                        return
                    }
                    // For a paid order, the loading stays up until onOrderPayAction's request
                    // finishes.
                    onOrderPayAction(orderId, orderNumber)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                }
            })
    }


    private fun onOrderPayAction(orderId: Int, orderNumber: String) {
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_number"] = orderNumber
        params["pay_type"] = mPayStatus.toString()
        params["screen_type"] = "2"
        onRequestAction(
            HttpUrls.TEACHER_ORDER_PAY_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Stored before the payment starts, so the result screen can find the order
                    // after the payment flow returns.
                    PayContact.ORDER_ID = orderId
                    val payInfo = JSONObject(response).optString("data")
                    // PayUtils gets the same order type 3 that the free-order path writes to
                    // PayContact.ORDER_TYPE.
                    PayUtils(this@TeacherOrderConfirmAct, 3, object : IAliPayCallback {
                        override fun aliPaySuccess() {
                            val bundle = Bundle()
                            bundle.putInt("payType", 1)
                            bundle.putInt("payStatus", 1)
                            // Alipay success uses the same bundle as the free-order path: payType
                            // 1, payStatus 1.
                            onIntent(WXPayEntryActivity::class.java, bundle)
                            finish()
                        }

                        override fun aliPayFail(result: AliPayResult) {
                            showToast(result.getMemo())
                        }
                    }).onPayAction(mPayStatus, payInfo)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }


    //加载完成
    override fun setAuthInfo(type: Int, authContent: String) {
        // The content is wrapped by StringUtils with font size 12 and color #999999. With a null
        // base URL, relative links in the content have no base to resolve against.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
            null,
            StringUtils.getHtmlDataSetFontSizeAndColor(authContent, 12, "#999999"),
            "text/html",
            "utf-8",
            null
        )
    }

}
