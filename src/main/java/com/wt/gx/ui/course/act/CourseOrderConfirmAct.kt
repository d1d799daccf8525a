/*
 * Runs the course purchase screen: it loads the course's order info and available coupons, lets
 * the user pick a coupon and a payment method, then submits the order and starts payment. Data
 * flows from onLoadCourseOrderInfoAction into setCourseDetails and setCouponInfo, which fill
 * mTotalPrice and mCouponList. The coupon dialog writes mSelectCoupon, and setUseCouponOrBalance
 * recomputes the shown pay price from those fields. Paying calls onSubmitOrderAction, which either
 * goes straight to the result screen for a zero price or hands the order number to
 * onOrderPayAction and then PayUtils. mPayStatus, set by the two payment rows, must be chosen
 * before submitting.
 */
package com.wt.gx.ui.course.act

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CouponInfo
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.act.UserAct
import com.wt.gx.utils.dialog.OrderSubmitCouponDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.utils.pay.PayUtils
import com.wt.gx.utils.pay.alipay.AliPayResult
import com.wt.gx.utils.pay.alipay.IAliPayCallback
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.wxapi.WXPayEntryActivity

import org.json.JSONObject

class CourseOrderConfirmAct : ProAct() {

    /**
     * Payment method: -1 until a row is tapped, 1 after the zfb_layout row and 2 after the
     * wx_layout row; it is sent as pay_type and also passed to PayUtils.onPayAction.
     */
    var mPayStatus = -1

    /**
     * Course price from the order info, and the base for every pay price shown.
     */
    var mTotalPrice = 0.00

    /**
     * Filled only by setCouponInfo, which clears and refills this same list in place.
     */
    var mCouponList: ArrayList<CouponInfo>? = null
    var mSelectCoupon: CouponInfo? = null

    /**
     * Built on the first coupon-row tap and reused on every later tap.
     */
    var mCouponDialog: OrderSubmitCouponDialog? = null

    override fun initView() {
        setTitle("购买课程")
        // The content stays hidden until the order info request succeeds and shows it.
        findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.GONE
        setVipTipsStatus()
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.rebate_layout).setOnClickListener {
            // This dereferences mCouponList, so it relies on setCouponInfo having run after the
            // order info loaded.
            if (mCouponList!!.size == 0) {
                showToast("无可用优惠券")
                return@setOnClickListener
            }
            if (mCouponDialog == null) {
                mCouponDialog =
                    OrderSubmitCouponDialog(getContext(), object : OrderSubmitCouponDialog.OnClick {
                        override fun click(coupon: CouponInfo?) {
                            mCouponDialog!!.dismiss()
                            if (coupon == null) {
                                mSelectCoupon = null
                                findViewById<MediumTextView>(R.id.text_coupon).text = "不使用抵扣券"
                                setUseCouponOrBalance()
                                return
                            }
                            mSelectCoupon = coupon
                            // The shown discount is capped at the course price. With mTotalPrice
                            // 99.0, a coupon of 20 shows -￥20 and one of 120 shows -￥99.
                            var couponPrice: Double = if (mTotalPrice > coupon.`val`) {
                                coupon.`val`.toDouble()
                            } else {
                                mTotalPrice
                            }
                            findViewById<MediumTextView>(R.id.text_coupon).text = "-￥" + stringToFormat(couponPrice.toString())
                            setUseCouponOrBalance()
                        }
                    })
                // The first show passes no selected id. Reopenings below pass the current coupon's
                // id, or -1 when none is chosen.
                mCouponDialog!!.show()
                mCouponDialog!!.setCouponList(mCouponList!!)
            } else {
                mCouponDialog!!.show()
                mCouponDialog!!.setCouponList(mCouponList!!)
                if (mSelectCoupon != null) {
                    mCouponDialog!!.setSelectCouponId(mSelectCoupon!!.id)
                } else {
                    mCouponDialog!!.setSelectCouponId(-1)
                }
            }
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

        findViewById<MediumTextView>(R.id.text_pay).setOnClickListener {
            if (mPayStatus == -1) {
                showToast("请选择支付方式")
                return@setOnClickListener
            }
            if (mPayStatus == 2) {
                // Only the wx method checks for the installed app; the other method goes straight
                // to submit.
                if (!WXPayUtils.isWxAppInstalled(getContext())) {
                    showErrorDialog()
                    return@setOnClickListener
                }
            }
            onSubmitOrderAction()
        }

        findViewById<RelativeLayout>(R.id.open_vip_layout).setOnClickListener {
            val mBundle = Bundle()
            mBundle.putInt("showType", 11)
            onIntent(UserAct::class.java, mBundle)
        }
    }

    override fun initData() {
        showLoading("")
        // This is the only start of the order info load, and initView has already hidden the
        // content by this point.
        onLoadCourseOrderInfoAction()
    }

    private fun setCourseDetails(courseInfo: JSONObject) {
        val text = courseInfo.optString("notice")
        findViewById<MediumTextView>(R.id.text_attention).text = text
        val icon = courseInfo.optString("icon")
        ImageUtil.getInstance()
            .loadImage(mContext, findViewById<BGAImageView>(R.id.img_icon), icon)
        findViewById<MediumTextView>(R.id.text_title).text = courseInfo.optString("title")
        mTotalPrice = courseInfo.optDouble("price")
        findViewById<BoldTextView>(R.id.text_price).text =
            "￥" + stringToFormat(mTotalPrice.toString())
        // The pay price is set before coupons arrive, and setCouponInfo recomputes it right after.
        setPayPrice(mTotalPrice)
    }

    fun setCouponInfo(couponNum: Int, couponInfo: String) {

        val text = "有 $couponNum 张优惠券可用"
        val mSpannableStringBuilder = SpannableStringBuilder(text)
        // Colours indices 1 to 4, the space-padded count. For 3 coupons, the text 有 3 张… gets the
        // span over " 3 ".
        mSpannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.parseColor("#EC3131")),
            1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<MediumTextView>(R.id.text_coupon).text = mSpannableStringBuilder

        var list = Gson().fromJson<ArrayList<CouponInfo>>(
            couponInfo,
            object : TypeToken<List<CouponInfo>>() {}.type
        )
        // Gson returns null for an empty or null JSON string, so this falls back to an empty list.
        if (list == null) {
            list = ArrayList()
        }
        if (mCouponList == null) {
            mCouponList = ArrayList()
        }
        mCouponList!!.clear()
        mCouponList!!.addAll(list)
        // A new list drops any earlier selection, so the pay price resets to the full course
        // price.
        mSelectCoupon = null
        setUseCouponOrBalance()
    }

    fun setVipTipsStatus() {
        // The open-VIP row shows only for user type 1, and that same value is sent as enter_type
        // on submit.
        if (getUserType() == 1) {
            findViewById<RelativeLayout>(R.id.open_vip_layout).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.open_vip_layout).visibility = View.GONE
        }
    }

    internal fun setUseCouponOrBalance() {
        if (mSelectCoupon != null) {
            val couponPrice = mSelectCoupon!!.`val`
            // A total of 99.0 with a 20 coupon pays 79.0. A 120 coupon pays 0.00 rather than a
            // negative amount.
            if (couponPrice > mTotalPrice) {
                setPayPrice(0.00)
            } else {
                val payPrice = mTotalPrice - couponPrice
                setPayPrice(payPrice)
            }
        } else {
            setPayPrice(mTotalPrice)
        }
    }

    private fun setPayPrice(payPrice: Double) {
        findViewById<BoldTextView>(R.id.text_pay_price).text =
            "¥" + stringToFormat(payPrice.toString())
    }

    private fun getCourseId(): Int {
        val mBundle = intent.extras
        // Returns -1 when there are no extras or no courseId key, and that value is still sent as
        // course_id.
        return if (mBundle == null) {
            -1
        } else {
            mBundle.getInt("courseId", -1)
        }
    }

    fun showErrorDialog() {
        val mTipsDialog = TipsDialog(getContext())
        mTipsDialog.show()
        mTipsDialog.setTipsTitle("温馨提示")
        mTipsDialog.setTips("请先下载微信APP，才能使用微信支付")
    }

    private fun onLoadCourseOrderInfoAction() {

        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["course_id"] = getCourseId().toString()

        onRequestAction(
            HttpUrls.COURSE_ORDER_INFO_URL,
            HttpUrls.getRequestBody(params),
            object :
                IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Course details are filled before coupons, so mTotalPrice is already set when
                    // setCouponInfo recomputes the pay price.
                    val mObject = JSONObject(response)
                    val mData = mObject.optJSONObject("data")
                    findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.VISIBLE
                    val courseInfo = mData.optJSONObject("course_info")
                    setCourseDetails(courseInfo)
                    val couponNum = mData.optInt("coupon_count")
                    val couponInfo = mData.optString("coupon_info")
                    setCouponInfo(couponNum, couponInfo)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    private fun onSubmitOrderAction() {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["enter_type"] = getUserType().toString()
        params["course_id"] = getCourseId().toString()
        // coupon_id is sent only when a coupon is chosen, and the server answers with the
        // resulting pay_price.
        if (mSelectCoupon != null) {
            params["coupon_id"] = mSelectCoupon!!.id.toString()
        }
        onRequestAction(
            HttpUrls.COURSE_ORDER_SUBMIT_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {

                    val mObject = JSONObject(response)
                    val mData = mObject.optJSONObject("data")
                    // COURSE_ID is stored in PayContact for both branches below, before any result
                    // screen is opened.
                    PayContact.COURSE_ID = getCourseId()

                    val orderNumber = mData.optString("order_number")
                    val orderId = mData.optInt("order_id")
                    val price = mData.optDouble("pay_price")
                    // A zero or negative pay_price needs no payment. The loading is hidden here
                    // because no pay request follows, and WXPayEntryActivity opens as paid with
                    // ORDER_TYPE 1.
                    if (price <= 0) {
                        hideLoading()
                        PayContact.ORDER_ID = orderId
                        PayContact.ORDER_TYPE = 1
                        val mBundle = Bundle()
                        mBundle.putInt("payType", 1)
                        mBundle.putInt("payStatus", 1)
                        onIntent(WXPayEntryActivity::class.java, mBundle)
                        finish()
                        return
                    }

                    // Otherwise the loading shown above stays up until the pay request's
                    // onRequestFinish hides it.
                    onOrderPayAction(orderId, orderNumber)
                }

                override fun onRequestError(response: String) {

                }

                // ProAct hides the loading when this request finishes, after success or error.
                override fun onRequestFinish() {
                }
            })

    }

    private fun onOrderPayAction(orderId: Int, orderNumber: String) {
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_number"] = orderNumber
        // pay_type carries the chosen method from mPayStatus; screen_type is always "2".
        params["pay_type"] = mPayStatus.toString()
        params["screen_type"] = "2"
        onRequestAction(
            HttpUrls.COURSE_ORDER_PAY_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    PayContact.ORDER_ID = orderId
                    // data is read as a raw string and handed unchanged to PayUtils.onPayAction
                    // together with mPayStatus.
                    val mData = JSONObject(response).optString("data")

                    val mPayUtils = PayUtils(
                        this@CourseOrderConfirmAct,
                        1,
                        object : IAliPayCallback {
                            // Opens the result screen with the same extras as the zero-price path.
                            // On failure the user stays on this screen, and the result memo is
                            // shown as a toast.
                            override fun aliPaySuccess() {
                                val mBundle = Bundle()
                                mBundle.putInt("payType", 1)
                                mBundle.putInt("payStatus", 1)
                                onIntent(WXPayEntryActivity::class.java, mBundle)
                                finish()
                            }

                            override fun aliPayFail(result: AliPayResult) {
                                showToast(result.memo)
                            }
                        })
                    mPayUtils.onPayAction(mPayStatus, mData)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

            })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_course_order_confirm
    }
}
