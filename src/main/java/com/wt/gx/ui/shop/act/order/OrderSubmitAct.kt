/*
 * Builds the order confirmation screen: it loads the order details, lets the user change the
 * delivery address, coupon and remark, and then submits the order. initData starts the order-info
 * request, whose reply fills the address, product list, prices and coupon data. Picking an address
 * or editing the remark goes through onActivityResult, and a new address triggers a shipping-fee
 * reload. The address, product total, full total and chosen coupon are shared fields that the
 * price display and the submit request both read. Submitting sends the current fields and then
 * opens either a payment screen or a result screen, depending on pay_status.
 */
package com.wt.gx.ui.shop.act.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.AddressResp
import com.wt.gx.http.bean.CouponInfo
import com.wt.gx.http.bean.OrderPrepayResp
import com.wt.gx.http.bean.ShopCarBean
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.order.OrderSubmitAdapter
import com.wt.gx.ui.user.act.AddressListAct
import com.wt.gx.utils.dialog.OrderSubmitCouponDialog
import com.wt.gx.utils.pay.PayContact
import com.wt.gx.wxapi.WXPayEntryActivity
import org.json.JSONArray
import org.json.JSONObject

class OrderSubmitAct : ProAct(){

    /**
     * Null until the order-info reply or the address picker sets it. While it is null the pay
     * button uses the grey background and submitting stops with a toast.
     */
    var mCurtAddress: AddressResp? = null
    var mAdapter: OrderSubmitAdapter? = null
    var mProductTotalPrice = 0.0 // 商品总价
    /**
     * Product total plus shipping, before any coupon is applied. The coupon value is subtracted
     * only when the pay price is shown, for example 100 + 10 = 110, and a 20 coupon shows 90.
     */
    var mTotalPrice = 0.0 // 总金额
    /**
     * Assigned only when the order-info reply reports a nonzero coupon_count. Otherwise it stays
     * null.
     */
    var mCouponList: ArrayList<CouponInfo>? = null
    /**
     * Created on the first coupon click and then reused, so the coupon list is handed to it only
     * once.
     */
    var mCouponDialog: OrderSubmitCouponDialog? = null
    var mSelectCoupon: CouponInfo? = null // 当前选择的优惠券
    /**
     * Sent unchanged with the order. It is also passed to the remark screen so the text can be
     * edited there.
     */
    var mRemark = "" // 备注

    override fun initView() {
        setTitle("确认订单")
        showRightLabel(R.mipmap.pic_title_icon2)

        // The list sits inside the page's own scroll, so nested scrolling and focus grabbing are
        // turned off.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = OrderSubmitAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // Stays hidden until the order-info request succeeds, so the user never sees an empty
        // form.
        findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.GONE
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.address_layout).setOnClickListener {
            val bundle = Bundle()
            if (mCurtAddress == null) {
                // Id 0 is passed when no address is selected yet.
                bundle.putInt("id", 0)
            } else {
                bundle.putInt("id", mCurtAddress!!.id)
            }
            // The remark screen uses the same request code 9999. onActivityResult tells the two
            // apart by result code: 8888 means an address and 6666 means a remark.
            onIntentForResult(AddressListAct::class.java, bundle, 9999)
        }
        findViewById<RegularTextView>(R.id.text_coupon).setOnClickListener {
            if (mCouponList!!.size == 0) {
                showToast("无可用优惠券")
                return@setOnClickListener
            }
            showCouponDialog()
        }
        findViewById<RegularTextView>(R.id.text_remark).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("remark", mRemark)
            onIntentForResult(OrderSubmitRemarkAct::class.java, bundle, 9999)
        }
        findViewById<MediumTextView>(R.id.btn_pay).setOnClickListener {
            onSubmitOrderAction()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initData() {
        onLoadOrderInfoAction()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An address came back, so the screen refreshes it and reloads the shipping fee for its
        // province.
        if (requestCode == 9999 && resultCode == 8888) {
            data?.let { intent ->

                mCurtAddress = (intent.extras!!.getSerializable("address") as AddressResp)
                setAddress()
                // If province_id is null, the shipping fee and totals keep their previous values.
                mCurtAddress?.province_id?.let { onLoadOrderSendPriceAction(it) }
            }
        } else if (requestCode == 9999 && resultCode == 6666) {
            data?.let { intent ->

                mRemark = "${intent.extras!!.getString("remark")}"
                findViewById<RegularTextView>(R.id.text_remark).text = mRemark
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setPayPrice(payPrice: Double) {
        // Negative totals are clamped for display. For example, a 20 coupon on a 15 total gives
        // -5, which shows as ¥0.00.
        if (payPrice <= 0) {
            findViewById<BoldTextView>(R.id.text_pay_price).text =  "\u00a50.00"
        } else {
            findViewById<BoldTextView>(R.id.text_pay_price).text =  "\u00a5${stringToFormat(payPrice.toString())}"
        }
    }

    private fun setAddress() {
        if (mCurtAddress == null) {
            findViewById<RegularTextView>(R.id.text_address_username).visibility = View.GONE
            findViewById<RegularTextView>(R.id.text_address).text = "请选择收货地址"

            findViewById<MediumTextView>(R.id.btn_pay).setBackgroundResource(R.drawable.base_radius_gray_5)
        } else {
            findViewById<RegularTextView>(R.id.text_address_username).visibility = View.VISIBLE
            findViewById<RegularTextView>(R.id.text_address_username).text = "${mCurtAddress!!.username}  ${mCurtAddress!!.mobile}"
            findViewById<RegularTextView>(R.id.text_address).text = mCurtAddress!!.xx_address

            findViewById<MediumTextView>(R.id.btn_pay).setBackgroundResource(R.drawable.base_radius_button_theme_5)
        }
    }

    /**
     * The first call builds the dialog, shows it, and only then sets its list. Later calls just
     * show the same dialog again.
     */
    private fun showCouponDialog() {
        if (mCouponList!!.size == 0) {
            showToast("无可用优惠券")
            return
        }
        if (mCouponDialog == null) {
            mCouponDialog = OrderSubmitCouponDialog(getContext(), object : OrderSubmitCouponDialog.OnClick {
                override fun click(coupon: CouponInfo?) {
                    mCouponDialog!!.dismiss()
                    // A null coupon means the user chose not to use one, so the full total is
                    // shown.
                    if (coupon == null) { // 不使用优惠券
                        mSelectCoupon = null
                        findViewById<RegularTextView>(R.id.text_coupon).text = "不使用优惠券"
                        setPayPrice(mTotalPrice)
                    } else { // 使用优惠券
                        mSelectCoupon = coupon
                        findViewById<RegularTextView>(R.id.text_coupon).text = "-\uffe5${stringToFormat(coupon.`val`.toString())}"
                        setPayPrice(mTotalPrice - coupon.`val`)
                    }
                }
            })
            mCouponDialog!!.show()
            mCouponDialog!!.setCouponList(mCouponList!!)

            return
        }
        mCouponDialog!!.show()
    }

    /**
     * When an extra is missing, these getters fall back to defaults: order type 1, cart ids "",
     * pId -1, num -1 and skuId -1.
     */
    private fun getOrderEnterType(): Int {
        val bundle = this.intent.extras ?: return 1
        return bundle.getInt("orderType", 1)
    }

    private fun getOrderCarIds(): String {
        val bundle = this.intent.extras ?: return ""
        return bundle.getString("orderCarIds", "")
    }

    private fun getOrderPId(): Int {
        val bundle = this.intent.extras ?: return -1
        return bundle.getInt("pId", -1)
    }

    private fun getBuyNum(): Long {
        val bundle = this.intent.extras ?: return -1
        return bundle.getLong("num", -1)
    }

    fun getSkuId(): Int {
        val bundle = this.intent.extras ?: return -1
        return bundle.getInt("skuId", -1)
    }

    // 加载订单信息
    private fun onLoadOrderInfoAction() {
        showLoading("")

        val map = HashMap<String, String>()
        map["uid"] = "${getUId()}"
        map["token"] = getToken()
        map["enter_type"] = "${getOrderEnterType()}"
        // Enter type 2 orders from cart ids. Any other type orders a single product, with its
        // quantity and spec.
        if (getOrderEnterType() == 2) {
            map["car_id"] = "${getOrderCarIds()}"
        } else {
            map["product_id"] = "${getOrderPId()}"
            map["num"] = "${getBuyNum()}"
            map["spec_id"] = "${getSkuId()}"
        }

        onRequestAction(HttpUrls.ORDER_INFO_URL, HttpUrls.getRequestBody(map), object : IRequestCallback{
            @SuppressLint("SetTextI18n")
            override fun onRequestSuccess(msg: String, response: String) {
                findViewById<RelativeLayout>(R.id.parent_layout).visibility = View.VISIBLE

                val jsonObj = JSONObject(response)
                val dataObj = jsonObj.getJSONObject("data")

                // 解析地址
                val defaultAddressStr = dataObj.optString("default_address")
                // optString returns "" when the key is missing, and Gson gives null for empty
                // input, so the address may stay null and setAddress then shows the prompt.
                mCurtAddress = Gson().fromJson(defaultAddressStr, AddressResp::class.java)

                setAddress()

                // 解析商品
                val productStr = dataObj.optString("list")
                var productList: List<ShopCarBean>? = Gson().fromJson(productStr, object : TypeToken<List<ShopCarBean>>(){}.type)
                if (productList == null) {
                    productList = arrayListOf()
                }
                // An empty list still reaches the adapter. The toast is the only warning.
                if (productList.isEmpty()) {
                    showToast("商品信息有误")
                }
                mAdapter!!.data = productList

                // 商品总价
                mProductTotalPrice = dataObj.optDouble("total_price")
                findViewById<RegularTextView>(R.id.text_total_price).text = "\u00a5${stringToFormat(mProductTotalPrice.toString())}"

                // 运费
                val sendPrice = dataObj.optDouble("send_price")
                findViewById<RegularTextView>(R.id.text_send_price).text =  "\u00a5${stringToFormat(sendPrice.toString())}"

                // 总金额
                mTotalPrice = mProductTotalPrice + sendPrice
                setPayPrice(mTotalPrice)

                // 优惠券数量
                val couponCount = dataObj.optInt("coupon_count")
                // With no coupons the label is disabled, and mCouponList is not assigned.
                if (couponCount == 0) {
                    findViewById<RegularTextView>(R.id.text_coupon).text = "无可用优惠券"
                    findViewById<RegularTextView>(R.id.text_coupon).isEnabled = false
                } else {
                    findViewById<RegularTextView>(R.id.text_coupon).text = "可用${couponCount}张优惠券"
                    findViewById<RegularTextView>(R.id.text_coupon).isEnabled = true

                    val couponInfoStr = dataObj.optString("coupon_info")
                    mCouponList = Gson().fromJson<Any>(couponInfoStr, object : TypeToken<List<CouponInfo>>(){}.type) as ArrayList<CouponInfo>
                    if (mCouponList == null) {
                        mCouponList = arrayListOf()
                    }
                }
            }

            // Errors do nothing here. onRequestFinish still hides the loading view.
            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    // 加载运费
    @SuppressLint("SetTextI18n")
    private fun onLoadOrderSendPriceAction(provinceId: Int) {
        showLoading("")

        val map = HashMap<String, String>()
        map["province_id"] = "$provinceId"

        onRequestAction(HttpUrls.ORDER_SEND_PRICE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObj = JSONObject(response)
                val sendPrice = jsonObj.optDouble("data")

                // 运费
                findViewById<RegularTextView>(R.id.text_send_price).text =  "\u00a5${stringToFormat(sendPrice.toString())}"

                // 总金额
                mTotalPrice = mProductTotalPrice + sendPrice
                if (mSelectCoupon != null) {
                    setPayPrice(mTotalPrice - mSelectCoupon!!.`val`)
                } else {
                    setPayPrice(mTotalPrice)
                }
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    // 提交订单
    private fun onSubmitOrderAction() {
        // Without an address, no request is sent.
        if (mCurtAddress == null) {
            showToast("请选择地址")
            return
        }
        showLoading("")

        val map = HashMap<String, String>()
        map["uid"] = "${getUId()}"
        map["token"] = getToken()
        map["enter_type"] = "${getOrderEnterType()}"
        // Both JSON strings are built from the current fields and the adapter list at the moment
        // of submission.
        map["address_json"] = getSubmitAddress()
        map["product_info"] = getSubmitProduct()
        if (mSelectCoupon != null) {
            map["coupon_id"] = "${mSelectCoupon!!.id}"
        }
        // Cart ids are sent only for cart orders, so the server can match the order to those cart
        // rows.
        if (getOrderEnterType() == 2) {
            map["car_id"] = "${getOrderCarIds()}"
        }
        map["remark"] = "$mRemark"

        onRequestAction(HttpUrls.ORDER_ADD_URL, HttpUrls.getRequestBody(map), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)

                val jsonObj = JSONObject(response)
                val dataStr = jsonObj.getString("data")
                val orderInfo = Gson().fromJson(dataStr, OrderPrepayResp::class.java) as OrderPrepayResp
                if (orderInfo == null) {
                    showToast("订单信息有误")
                    return
                }

                // countdown_time is read from the top level of the response, not from data.
                orderInfo.zfend_time = jsonObj.getLong("countdown_time") // 付款时间

                // pay_status 1 opens the result screen directly. Before that, it stores the order
                // id and order type 2 in PayContact for the screen to read. Otherwise the prepay
                // order goes to OrderPayAct.
                if (orderInfo.pay_status == 1) {
                    PayContact.ORDER_ID = orderInfo!!.order_id
                    PayContact.ORDER_TYPE = 2
                    val bundle = Bundle()
                    bundle.putInt("payType", 1)
                    bundle.putInt("payStatus", 1)
                    onIntent(WXPayEntryActivity::class.java, bundle)
                } else {
                    val bundle = Bundle()
                    bundle.putSerializable("prepayOrder", orderInfo)
                    onIntent(OrderPayAct::class.java, bundle)
                }

                // This screen closes one second after the next screen is launched, so back
                // navigation skips it.
                Handler().postDelayed({
                    finish()
                }, 1000)
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    // 获得提交订单地址json
    private fun getSubmitAddress(): String {
        if (mCurtAddress == null) return ""
        val obj = JSONObject()
        obj.put("id", mCurtAddress!!.id)
        obj.put("uid", mCurtAddress!!.uid)
        obj.put("province_id", mCurtAddress!!.province_id)
        obj.put("city_id", mCurtAddress!!.city_id)
        obj.put("county_id", mCurtAddress!!.county_id)
        obj.put("pro_zone", mCurtAddress!!.pro_zone)
        obj.put("address", mCurtAddress!!.address)
        obj.put("is_default", mCurtAddress!!.is_default)
        obj.put("username", mCurtAddress!!.username)
        obj.put("mobile", mCurtAddress!!.mobile)
        obj.put("create_time", mCurtAddress!!.create_time)
        obj.put("update_time", mCurtAddress!!.update_time)
        obj.put("status", mCurtAddress!!.status)
        obj.put("xx_address", mCurtAddress!!.xx_address)

        return obj.toString()
    }

    // 获得提交订单商品json
    private fun getSubmitProduct(): String {
        // Only product_id, num and spec_id are sent for each row shown in the adapter.
        val list = mAdapter!!.data
        val array = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("product_id", item.product_id)
            obj.put("num", item.num)
            obj.put("spec_id", item.spec_id)

            array.put(obj)
        }
        return array.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels requests still in flight, so their callbacks don't touch views after the screen
        // is destroyed.
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_submit
    }
}
