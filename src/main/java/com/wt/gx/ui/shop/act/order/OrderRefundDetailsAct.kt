/*
 * Shows one after-sales refund request, loaded by the id in the launching intent, and lets the
 * user cancel it, reapply, enter a courier number or call support. onLoadOrderDetailsAction posts
 * the id, parses the reply into the detail fields, the logistics timeline, the photo grid and a
 * status banner, and stores the order status, support number and return deadline for later clicks.
 * For a return-and-refund that the merchant accepted, a TimingThread calls onLoading once a second
 * to count the return deadline down in the banner. Every action that changes the request (cancel,
 * or a result from the screens opened with request code 8888) reloads the whole page. Any reload
 * and onDestroy stop the running countdown first.
 */
package com.wt.gx.ui.shop.act.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.ImgResp
import com.wt.gx.http.bean.OrderRefundDetailsBean
import com.wt.gx.http.bean.OrderStatusResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.order.OrderRefundTimeAdapter
import com.wt.gx.utils.CallPhoneUtil
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout
import com.wt.gx.utils.dialog.TipsDialog

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 退款订单详情页面
 * */
class OrderRefundDetailsAct  : ProAct(), BGASortableNinePhotoLayout.Delegate, TimingThread.ITimingThreadListener {

    /**
     * Last parsed refund detail. It stays null until the first load succeeds, and the click
     * handlers read its ids from it.
     */
    var mDetails: OrderRefundDetailsBean? = null
    /**
     * Seconds left to send the goods back, taken from jhsy_time on each load. onLoading decrements
     * it by one per call, so it counts down in place between reloads.
     */
    var mSendEndTime = 0L
    /**
     * Adapter for the logistics timeline list. It is created in initOrderTimeRecyclerView and
     * refilled on every load.
     */
    var mTimeAdapter: OrderRefundTimeAdapter? = null
    /**
     * A single dialog shared by both cancel buttons. Each click replaces its listener, so only the
     * latest handler runs.
     */
    var mTipsDialog: TipsDialog? = null
    /**
     * Countdown driver, created only in the accept-and-return branch. It is stopped and set to
     * null before every reload and in onDestroy, so a new load never runs alongside an old timer.
     */
    private var timingThread: TimingThread? = null
    /**
     * Order status from the server, -1 until loaded. It is forwarded to the reapply screen, and
     * the refused branches read it to hide the reapply button.
     */
    var mOrderStatus = -1
    /**
     * Support phone number from the server. If it is empty when the contact button is clicked, the
     * value from getKefuMobile() is used instead.
     */
    var mKefuMobile = ""
    /**
     * Keeps the content scroll view hidden until a load succeeds, so empty layout fields never
     * show. The tips dialog is built here for later reuse.
     */
    override fun initView() {
        setTitle("退款详情")
        initRefreshLayout()
        initOrderTimeRecyclerView()

        // Made visible again only in onRequestSuccess, once a non-null detail has parsed.
        findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.GONE
        mTipsDialog = TipsDialog(getContext())
    }

    /**
     * Every handler reads mDetails with !!, so they depend on a successful load having run before
     * a click.
     */
    override fun initListener() {
        // Confirming the dialog calls onCancelOrderRefundAction with this request's id and number.
        // The cancel button inside the action bar, text_fun_cancel_refund, does the same.
        findViewById<MediumTextView>(R.id.text_cancel_refund).setOnClickListener {
            mTipsDialog!!.show()
            mTipsDialog!!.setTipsTitle("温馨提示")
            mTipsDialog!!.setTips("确定要撤销退款吗？")
            mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_confirm) {
                        //撤销退款
                        onCancelOrderRefundAction(mDetails!!.id, mDetails!!.order_number)
                    }
                }
            })
        }

        // Opens the courier-number screen for this request. Its result comes back under request
        // code 8888, which onActivityResult turns into a reload.
        findViewById<MediumTextView>(R.id.text_edit_code).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("orderNumber", mDetails!!.order_number)
            bundle.putInt("refundApplyId", mDetails!!.id)
            onIntentForResult(OrderRefundCourierAct::class.java, bundle, 8888)
        }


        // Twin of the text_cancel_refund handler for the button that setRefundOrderStatus shows in
        // status 1.
        findViewById<MediumTextView>(R.id.text_fun_cancel_refund).setOnClickListener {
            mTipsDialog!!.show()
            mTipsDialog!!.setTipsTitle("温馨提示")
            mTipsDialog!!.setTips("确定要撤销退款吗？")
            mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view.id == R.id.tv_confirm) {
                        //撤销退款
                        onCancelOrderRefundAction(mDetails!!.id, mDetails!!.order_number)
                    }
                }
            })
        }
        // Asks before dialing. The call itself needs CALL_PHONE, so without the permission it
        // requests it under code 5555, and onPermissionsGranted finishes the call.
        findViewById<MediumTextView>(R.id.text_contact).setOnClickListener {
            //客服热线
            if (mKefuMobile.isEmpty()) {
                mKefuMobile = getKefuMobile()
            }
            // The confirm branch is the only one that acts; any other button just dismisses.
            val dialog = TipsDialog(getContext()) {
                if (it.id == R.id.tv_confirm) {
                    // If the permission is already held, this dials at once. Otherwise it goes
                    // through the code 5555 permission path.
                    if (hasPermissions(android.Manifest.permission.CALL_PHONE)) {
                        onCallAction()
                    } else {
                        //未申请拨打电话授权
                        EasyPermissions.requestPermissions(this, "玩转梅河口申请拨打电话", 5555, android.Manifest.permission.CALL_PHONE)
                    }
                }
            }
            dialog.show()
            dialog.setTipsTitle("客服热线")
            dialog.setTips(mKefuMobile)
            dialog.setCancelText("取消")
            dialog.setConfirmText("确认")
        }


        // Reapply after a refusal. It carries the current request id as refundApplyId, so the
        // apply screen can tie the new application to this one. Like the courier screen, it
        // returns under 8888.
        findViewById<MediumTextView>(R.id.text_apply_again).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderStatus", mOrderStatus)
            bundle.putInt("pId", mDetails!!.product_id)
            bundle.putInt("orderId", mDetails!!.order_id)
            bundle.putInt("orderListId", mDetails!!.order_listid)
            bundle.putDouble("payPrice", mDetails!!.apply_price)
            bundle.putInt("refundApplyId", mDetails!!.id)
            onIntentForResult(OrderRefundApplyAct::class.java, bundle, 8888)
        }

        // Reapply after the user cancelled (status -2). It passes the same order fields as
        // text_apply_again but no refundApplyId.
        findViewById<MediumTextView>(R.id.text_fun_apply_refund).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("orderStatus", mOrderStatus)
            bundle.putInt("pId", mDetails!!.product_id)
            bundle.putInt("orderId", mDetails!!.order_id)
            bundle.putInt("orderListId", mDetails!!.order_listid)
            bundle.putDouble("payPrice", mDetails!!.apply_price)
            onIntentForResult(OrderRefundApplyAct::class.java, bundle, 8888)
        }
    }

    /**
     * Shows the loading indicator for the first request. onRequestFinish hides it whether the
     * request succeeds or fails.
     */
    override fun initData() {
        showLoading("")
        onLoadOrderDetailsAction()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_details
    }

    /**
     * 初始化刷新控件
     * */
    private fun initRefreshLayout() {
        // Load-more is enabled only so that onRequestFinish can mark it as "no more data". Its
        // listener just closes the footer, because the page has nothing to page through.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            //重新加载退款订单详情
            onLoadOrderDetailsAction()
        }
        // This finishes at once, since there is no further data to fetch.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
        }
    }

    /**
     * 初始化退款物流信息列表
     * */
    fun initOrderTimeRecyclerView() {
        // Nested scrolling is turned off because the list sits inside the NestedScrollView, so the
        // outer view scrolls the whole page.
        val smoothScrollLayoutManager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.rv_time_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_time_list).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rv_time_list).isFocusableInTouchMode = false
        smoothScrollLayoutManager.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.rv_time_list).layoutManager = smoothScrollLayoutManager
        mTimeAdapter = OrderRefundTimeAdapter(findViewById<RecyclerView>(R.id.rv_time_list))
        findViewById<RecyclerView>(R.id.rv_time_list).adapter = mTimeAdapter
        findViewById<RecyclerView>(R.id.rv_time_list).itemAnimator = DefaultItemAnimator()
    }

    /**
     * 获取退款订单id
     * */
    fun getOrderId(): Int {
        // Returns 0 when the intent has no extras or no orderId. onLoadOrderDetailsAction treats 0
        // as invalid and does not send a request.
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId", 0)
    }

    /**
     * 设置订单信息
     * */
    @SuppressLint("SetTextI18n")
    private fun setOrderDetails(details: OrderRefundDetailsBean) {
        // Caching the bean here is what gives the click handlers their ids.
        mDetails = details
        findViewById<RegularTextView>(R.id.text_refund_code).text = details.order_number
        // An apply_type of 1 is labelled as refund only, and any other value as return and refund;
        // setRefundOrderStatus splits the same way.
        findViewById<RegularTextView>(R.id.text_refund_type).text = if (details.apply_type == 1) "仅退款" else "退货退款"
        findViewById<RegularTextView>(R.id.text_refund_why).text = details.reason_type
        findViewById<RegularTextView>(R.id.text_refund_price).text = "¥${stringToFormat(details.apply_price.toString())}"
        findViewById<RegularTextView>(R.id.text_refund_remark).text = details.content
        // The courier row shows only when kuaidi_hao is non-null. An empty string still shows the
        // row, with blank text.
        if (null == details.kuaidi_hao) {
            findViewById<LinearLayout>(R.id.kuaidi_code_layout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.kuaidi_code_layout).visibility = View.VISIBLE
            findViewById<RegularTextView>(R.id.text_kuaidi_code).text = details.kuaidi_hao
        }
        findViewById<RegularTextView>(R.id.text_remark).text = details.reason
    }

    /**
     * 处理订单物流信息列表
     * */
    fun setOrderTimeList(timeList: List<BrandResp>) {
        // Replaces the adapter's rows with the parsed timeline. An empty list clears it.
        mTimeAdapter!!.setData(timeList)
    }

    /**
     * 设置订单状态
     * */
    @SuppressLint("SetTextI18n")
    fun setRefundOrderStatus(applyType: Int, statusInfo: OrderStatusResp) {
        //默认全部隐藏
        findViewById<LinearLayout>(R.id.refund_layout1).visibility = View.GONE
        // The optional rows and buttons are reset to hidden on each call, so leftovers from an
        // earlier load's status don't stay visible. Each branch then turns on only what its status
        // needs.
        findViewById<LinearLayout>(R.id.refund_layout2).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_fun_cancel_refund).visibility = View.GONE
        findViewById<MediumTextView>(R.id.text_fun_apply_refund).visibility = View.GONE
        findViewById<View>(R.id.refund_remark_line).visibility = View.GONE
        findViewById<LinearLayout>(R.id.remark_layout).visibility = View.GONE
        // The server's msg2 sets the banner title; this method picks only its color and the
        // sub-message.
        findViewById<BoldTextView>(R.id.text_refund_status).text = statusInfo.msg2
        // An applyType of 1 uses the refund-only status set (-2, 1, 2, 3, 5). Any other value uses
        // the return set, which adds 4 and 6 and gives 2 a different meaning. Statuses not listed
        // keep the reset state.
        when (applyType) {
            1 -> {
                //仅退款
                when (statusInfo.status) {
                    -2 -> {
                        //（撤销申请）
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "您已撤销退款申请，可重新发起退款申请"
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_fun_apply_refund).visibility = View.VISIBLE
                    }
                    1 -> {
                        //已提交申请，等待商家处理
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "您已提交退款申请，等待商家处理"
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_fun_cancel_refund).visibility = View.VISIBLE
                    }
                    2 -> {
                        //等待退款到账
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        // Span 4..9 colors the characters at indices 4 to 8 of this text, that is,
                        // the digit 5 and the four characters after it.
                        val string = "退款将于5个工作日内退至您的账户"
                        val ss = SpannableString(string)
                        //设置该字符串某个字段的字体颜色
                        ss.setSpan(ForegroundColorSpan(Color.parseColor("#B47E26")), 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = ss
                    }
                    3 -> {
                        //商家拒绝（拒绝理由）
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "商家拒绝了您的退款申请"
                        findViewById<View>(R.id.refund_remark_line).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.remark_layout).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.refund_layout2).visibility = View.VISIBLE

                        // When mOrderStatus is 4 or 5, a new application is not offered. The
                        // reapply button is hidden while the rest of the refusal layout stays.
                        if (mOrderStatus == 4 || mOrderStatus == 5) {
                            findViewById<MediumTextView>(R.id.text_apply_again).visibility = View.GONE
                        }
                    }
                    5 -> {
                        //退款已完成
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "订单金额已退回至您的账户，请注意查收"
                    }
                    else -> {}
                }
            }
            else -> {
                //退货退款
                when (statusInfo.status) {
                    -2 -> {
                        //（撤销申请）
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "您已撤销退款申请，可重新发起退款申请"
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_fun_apply_refund).visibility = View.VISIBLE
                    }
                    1 -> {
                        //已提交申请，等待商家处理
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "您已提交退款申请，等待商家处理"
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                        findViewById<MediumTextView>(R.id.text_fun_cancel_refund).visibility = View.VISIBLE
                    }
                    2 -> {
                        //商家同意退款（待寄回商品）
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        // refund_layout1 holds the courier-number entry, shown only while the
                        // goods are waiting to be sent back.
                        findViewById<LinearLayout>(R.id.refund_layout1).visibility = View.VISIBLE
                        //倒计时
                        if (timingThread == null) {
                            //创建
                            timingThread = TimingThread()
                            //设定休眠间隔（毫秒）
                            timingThread!!.setThreadDelayMillis(1000)
                            //设置计时进度
                            timingThread!!.setLoadListener(this)
                        }
                        // Draws the banner right away instead of waiting a second for the first
                        // tick. This call also takes one second off mSendEndTime.
                        onLoading()
                        //开启倒计时
                        if (mSendEndTime > 0) {
                            // The timer starts only if time is still left after that first
                            // decrement. For example, a jhsy_time of 1 shows "00天00小时00分" once,
                            // then leaves mSendEndTime at 0 with no thread started.
                            timingThread!!.startThread()
                        }
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                    }
                    3 -> {
                        //商家拒绝（拒绝理由）
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "商家拒绝了您的退款申请"
                        findViewById<View>(R.id.refund_remark_line).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.remark_layout).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.refund_layout2).visibility = View.VISIBLE

                        if (mOrderStatus == 4 || mOrderStatus == 5) {
                            findViewById<MediumTextView>(R.id.text_apply_again).visibility = View.GONE
                        }
                    }
                    4 -> {
                        //退款商品已寄出
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "退款商品已寄出，商家收到后会尽快给您操作退款"
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.GONE
                    }
                    5 -> {
                        //退款已完成
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "订单金额已退回至您的账户，请注意查收"
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.GONE
                    }
                    6 -> {
                        //等待退款到账
                        findViewById<LinearLayout>(R.id.status_layout).setBackgroundColor(Color.parseColor("#F4F4F4"))
                        findViewById<BoldTextView>(R.id.text_refund_status).setTextColor(Color.parseColor("#B47E26"))
                        val string = "退款将于5个工作日内退至您的账户"
                        val ss = SpannableString(string)
                        //设置该字符串某个字段的字体颜色
                        ss.setSpan(ForegroundColorSpan(Color.parseColor("#B47E26")), 4, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<MediumTextView>(R.id.text_refund_status_msg).text = ss
                        findViewById<RelativeLayout>(R.id.fun_layout).visibility = View.GONE
                    }
                    else -> {}
                }
            }
        }
    }


    /**
     * 订单凭证
     * */
    private fun setOrderTakePhoto(imgData: ArrayList<ImgResp>) {
        // With no images, the voucher row and its divider are hidden instead of showing an empty
        // grid.
        if (imgData.size == 0) {
            findViewById<LinearLayout>(R.id.text_refund_take_photo).visibility = View.GONE
            findViewById<View>(R.id.refund_take_photo_line).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.text_refund_take_photo).visibility = View.VISIBLE
            findViewById<View>(R.id.refund_take_photo_line).visibility = View.VISIBLE
            // Only each item's imgurl is passed to the grid. Setting the delegate sends taps to
            // onClickNinePhotoItem for preview.
            val photo = ArrayList<String>()
            for (data in imgData) {
                photo.add(data.imgurl)
            }
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data = photo
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
        }
    }


    /**
     * 5555 is the code used by the contact button's permission request, so a grant completes the
     * call the user confirmed.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == 5555) {
            onCallAction()
        }
    }

    /**
     * 拨打电话
     * */
    fun onCallAction() {
        // Dials mKefuMobile, which is already resolved when the contact button is clicked.
        CallPhoneUtil.callPhoneToDial(getContext(), mKefuMobile)
    }

    /**
     * 请求网络，加载退款订单详情
     * */
    private fun onLoadOrderDetailsAction() {
        // Stops the old countdown so the new jhsy_time is not decremented by a leftover timer.
        // Clearing the reference makes status 2 build a new one.
        if (timingThread != null) {
            //停止倒计时
            timingThread!!.stopThread()
            timingThread = null
        }
        // A missing id shows a toast and sends no request. The refresh spinner then stays until
        // the user refreshes again.
        if (getOrderId() == 0) {
            showToast("订单信息有误")
            return
        }
        // The auth fields uid and token travel with the request id under the key buyafter_id.
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["buyafter_id"] = getOrderId().toString()
        onRequestAction(HttpUrls.ORDER_REFUND_DETAILS_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestError(response: String) {

            }

            override fun onRequestSuccess(msg: String, response: String) {
                // Everything is read from the data object; details is a nested JSON string that
                // Gson turns into the bean.
                val jsonObject = JSONObject(response)
                val data = jsonObject.optJSONObject("data")
                val details = data.optString("details")
                // Gson returns null for an empty string, so a reply without details hits the toast
                // below and the page stays hidden.
                val detailsBean = Gson().fromJson(details, OrderRefundDetailsBean::class.java)
                if (null == detailsBean) {
                    showToast("订单信息有误")
                    return
                }
                // This is the first point where the page is shown, after which each later reload
                // fills it in place.
                findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
                //寄回商品剩余时间（秒）
                mSendEndTime = data.optLong("jhsy_time")
                //物流记录时间
                val list = Gson().fromJson<MutableList<BrandResp>?>(
                        data.optString("time_list"),
                        object : TypeToken<MutableList<BrandResp>?>() {}.type
                );
                // A missing or null time_list becomes an empty list, so the adapter is always set.
                val timeList = list ?: ArrayList()
                setOrderTimeList(timeList)
                //订单状态
                mOrderStatus = data.optInt("order_status")
                //客服热线
                mKefuMobile = data.optString("kefu_mobile")

                // This ordering is required: mOrderStatus and mSendEndTime are assigned above
                // because setRefundOrderStatus reads both, one for the refused branches and one
                // for the countdown.
                setOrderDetails(detailsBean)

                //根据退款类型和售后状态，更改状态提示语
                setRefundOrderStatus(detailsBean.apply_type, detailsBean.after_status)

                // Without imgarr the voucher section keeps whatever visibility it had before.
                if (null != detailsBean.imgarr) {
                    //凭证
                    setOrderTakePhoto(detailsBean.imgarr)
                }
            }

            // Runs after success or error. It ends both the first-load indicator and any
            // pull-to-refresh, and locks load-more as exhausted.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }
        })
    }

    /**
     * 撤销退款
     * */
    fun onCancelOrderRefundAction(applyId: Int, applyNumber: String) {
        // This indicator is hidden by the reload's onRequestFinish after a success, because this
        // request's own finish handler does nothing.
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["buyafter_number"] = applyNumber
        map["buyafter_id"] = applyId.toString()
        onRequestAction(HttpUrls.ORDER_REFUND_CANCEL_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestError(response: String) {

            }

            // Shows the server message, then reloads so the banner and buttons switch to the
            // cancelled (-2) layout.
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                onLoadOrderDetailsAction()
            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * Both child screens use request code 8888. The result code is not checked, so returning from
     * either one in any way triggers a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 8888) {
            showLoading("")
            onLoadOrderDetailsAction()
        }
    }

    /**
     * Cancels pending requests so no callback touches views after destruction, and stops the
     * countdown thread for the same reason.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        if (timingThread != null) {
            //停止倒计时
            timingThread!!.stopThread()
            timingThread = null
        }
    }

    override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: java.util.ArrayList<String>?) {

    }

    override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: java.util.ArrayList<String>?) {
    }

    /**
     * 预览
     * */
    override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                                      view: View?, position: Int, model: String?,
                                      models: ArrayList<String>?) {
        // The preview screen's save button stores images in this album directory.
        val photoPicturePath = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        val builder = BGAPhotoPreviewActivity.IntentBuilder(mContext).saveImgDir(photoPicturePath)
        // The grid's own item count picks the mode: one image uses the single-photo preview, and
        // more than one opens the gallery at the tapped position.
        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount == 1) {
            builder.previewPhoto(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data[0])
        } else if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount > 1) {
            builder.previewPhotos(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data).currentPosition(position)
        }
        mContext.startActivity(builder.build())
    }


    override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: java.util.ArrayList<String>?) {
    }

    /**
     * 寄回商品倒计时
     * */
    override fun onLoading() {
        // When the deadline reaches 0, the timer stops itself and the banner falls back to a
        // message with no time in it.
        if (mSendEndTime == 0L) {
            timingThread!!.stopThread()
            findViewById<MediumTextView>(R.id.text_refund_status_msg).text = "商家已同意退款，请尽快寄回商品"
        } else {
            // The time is formatted from the value before this tick's decrement, so the number
            // shown is the time left at this tick.
            val string = "商家已同意退款，请在" + getTimeFormat(mSendEndTime) + "内寄回商品"
            // The colored span starts at index 10, the length of the fixed prefix before the time,
            // and covers exactly the formatted time string.
            val ss = SpannableString(string)
            //设置该字符串某个字段的字体颜色
            ss.setSpan(ForegroundColorSpan(Color.parseColor("#B47E26")), 10, 10 + getTimeFormat(mSendEndTime).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<MediumTextView>(R.id.text_refund_status_msg).text = ss
            // One second per tick, which matches the 1000 ms delay set when the timer is created.
            mSendEndTime -= 1
        }
    }

    /**
     * 格式化秒为天小时分钟
     * */
    fun getTimeFormat(seconds: Long): String {
        // Whole days; the remainder gives the hours, and seconds modulo 3600 gives the minutes.
        // For example, 90061 s gives 1 day, 3661 % 3600 = 61 s for 1 minute, and (90061 % 86400) /
        // 3600 = 1 hour.
        val days = seconds / ( 60 * 60 * 24)
        val hours = (seconds % (60 * 60 * 24)) / (60 * 60)
        val minutes = (seconds % (60 * 60)) /60
        // Each field is zero-padded to two digits only when below 10, so 90061 gives "01天01小时01分".
        // A value of 10 or more days prints as is, and leftover seconds are dropped.
        return (if (days < 10) "0$days" else days).toString() + "天" + (if (hours < 10) "0$hours" else hours) + "小时" + (if (minutes < 10) "0$minutes" else minutes) + "分"
    }

}
