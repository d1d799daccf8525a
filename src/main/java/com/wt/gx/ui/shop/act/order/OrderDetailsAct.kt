/*
 * Shows one shop order's details and lets the user act on it according to its status. The order id
 * and after-sale type come from the launching intent. onLoadOrderDetailsAction posts them, and a
 * successful reply fills the status header, address, product rows, price summary, timeline and
 * photos, and is kept in mDetails for the button handlers. Which action buttons show depends on
 * the order status, or on the refund state when after_status is positive; an unpaid order runs a
 * TimingThread whose onLoading callback counts mPayEndTime down in the header. Every screen
 * started for result uses request code 8888, and returning from any of them reloads the order.
 */
package com.wt.gx.ui.shop.act.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ImgResp
import com.wt.gx.http.bean.LogisticsResp
import com.wt.gx.http.bean.OrderCommentItem
import com.wt.gx.http.bean.OrderDetailsResp
import com.wt.gx.http.bean.OrderPrepayResp
import com.wt.gx.http.bean.OrderProductInfo
import com.wt.gx.http.bean.OrderStatusResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.act.ShopDetailsAct
import com.wt.gx.ui.shop.adapter.order.OrderItemAdapter
import com.wt.gx.ui.shop.adapter.order.OrderTimeAdapter
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout
import com.wt.gx.utils.dialog.TipsDialog

import java.io.File

import org.json.JSONObject

class OrderDetailsAct : ProAct(), BGASortableNinePhotoLayout.Delegate, TimingThread.ITimingThreadListener {
    /**
     * Null until the first successful detail load; most click handlers dereference it with !!, so
     * they rely on that load having finished.
     */
    var mDetails: OrderDetailsResp? = null
    /**
     * Created lazily for status 1 and reused on later reloads; stopped at the start of each
     * setOrderStatus and released in onDestroy.
     */
    private var timingThread: TimingThread? = null
    /**
     * Remaining payment time, treated as seconds by getTimeFormat; it is taken from countdown_time
     * on each non-refund load and is lowered by one in every onLoading call.
     */
    var mPayEndTime = 0L
    var mAdapter: OrderItemAdapter? = null
    var mTimeAdapter: OrderTimeAdapter? = null
    /**
     * One dialog instance is shared by the cancel, delete and confirm-receipt buttons. Each open
     * resets its title, text and click listener, so the listener set by the last button pressed is
     * the one that runs.
     */
    var mTipsDialog: TipsDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.act_order_details
    }

    /**
     * The dialog and both adapters are created here, before initData starts the first request
     * whose reply writes into them.
     */
    override fun initView() {
        setTitle("订单详情")
        initRefreshLayout()
        initOrderRecyclerView()
        initOrderTimeRecyclerView()
        mTipsDialog = TipsDialog(getContext())
    }

    /**
     * Each handler reads mDetails, so pressing a button before the first load succeeds throws on
     * the !!; the buttons start out hidden until setOrderStatus shows the ones for the current
     * status.
     */
    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_wuliu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val bundle = Bundle()
                bundle.putInt("orderId", mDetails!!.id)
                onIntent(OrderLogisticsAct::class.java, bundle)
            }
        })
        // Cancel posts ORDER_CANCEL_URL through onCancelOrderAction, and the order is then
        // reloaded.
        findViewById<MediumTextView>(R.id.text_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("提示")
                mTipsDialog!!.setTips("确定要取消该订单吗？")
                mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        when(view!!.id){
                            R.id.tv_confirm -> {
                                // Only the tv_confirm button acts. Any other button in the dialog
                                // does nothing here.
                                onCancelOrderAction(mDetails!!.id, HttpUrls.ORDER_CANCEL_URL)
                            }
                        }
                    }

                })
            }
        })
        // Delete uses onDelOrderAction, which closes this screen on success instead of reloading.
        findViewById<MediumTextView>(R.id.text_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("提示")
                mTipsDialog!!.setTips("您确定要删除该订单吗？删除后不可恢复。")
                mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        when(view!!.id){
                            R.id.tv_confirm -> {
                                onDelOrderAction(mDetails!!.id, HttpUrls.ORDER_DELETE_URL)
                            }
                        }
                    }

                })
            }
        })
        //确认收货
        findViewById<MediumTextView>(R.id.text_confirm).setOnClickListener(object : View.OnClickListener {
            // Confirm-receipt reuses onCancelOrderAction with ORDER_ACCEPT_URL; that method only
            // posts uid, token and order_id to the given URL and reloads.
            override fun onClick(p0: View?) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("温馨提示")
                mTipsDialog!!.setTips("请务必确认您已经收到货。")
                mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        when(view!!.id){
                            R.id.tv_confirm -> {
                                onCancelOrderAction(mDetails!!.id, HttpUrls.ORDER_ACCEPT_URL)
                            }
                        }
                    }

                })
            }
        })
        // Hands the pay screen a prepay record built from the loaded order. mPayEndTime is its
        // current value, so the remaining time passed on shrinks as the countdown runs; dataType 2
        // is passed through unchanged.
        findViewById<MediumTextView>(R.id.text_pay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val resp = OrderPrepayResp()
                resp.setOrder_number(mDetails!!.order_number)
                resp.setOrder_id(mDetails!!.id)
                resp.setUid(mDetails!!.uid)
                resp.setPay_price(mDetails!!.pay_price)
                resp.setZfend_time(mPayEndTime)
                val bundle = Bundle()
                bundle.putSerializable("prepayOrder", resp)
                bundle.putInt("dataType", 2)
                onIntentForResult(OrderPayAct::class.java, bundle, 8888)
            }
        })
        // Whole-order refund: unlike the per-item refund in initOrderRecyclerView, it sends the
        // paid price and no product or line id.
        findViewById<MediumTextView>(R.id.text_apply_refund).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val bundle = Bundle()
                bundle.putInt("orderId", mDetails!!.id)
                bundle.putDouble("payPrice", mDetails!!.pay_price)
                bundle.putInt("orderStatus", mDetails!!.status_info!!.getStatus())
                onIntentForResult(OrderRefundApplyAct::class.java, bundle, 8888)
            }
        })
        // Builds one comment item per product row currently in mAdapter, with the row id as
        // returnId. The order id here comes from the intent extra via orderId, not from mDetails.
        findViewById<MediumTextView>(R.id.text_add_comment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val list = ArrayList<OrderCommentItem>()
                for (info in mAdapter!!.getData()){
                    val item = OrderCommentItem()
                    item.setOrderId(info.getOrder_id())
                    item.setReturnId(info.getId())
                    item.setpId(info.getProduct_id())
                    item.setpTitle(info.getInfo_json().getTitle())
                    item.setpImgUrl(info.getInfo_json().getIcon())
                    item.setpPrice(info.getInfo_json().getPrice())
                    item.setpCount(info.getNum())
                    list.add(item)
                }
                val bundle = Bundle()
                bundle.putInt("orderId", orderId)
                bundle.putSerializable("pList", list)
                onIntentForResult(OrderCommentAct::class.java, bundle, 8888)
            }
        })
        // Opens the existing comments for the order shown when status is 5.
        findViewById<MediumTextView>(R.id.text_comment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val bundle = Bundle()
                bundle.putInt("orderId", mDetails!!.id)
                onIntentForResult(OrderCommentListAct::class.java, bundle, 8888)
            }
        })
        // The status message line is tappable only for statuses 3 and 4, where it opens the
        // logistics screen; a tap in any other status does nothing.
        findViewById<MediumTextView>(R.id.text_order_status_msg).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                when (mDetails!!.status_info!!.getStatus()) {
                    3, 4 -> {
                        val bundle = Bundle()
                        bundle.putInt("orderId", mDetails!!.id)
                        onIntent(OrderLogisticsAct::class.java, bundle)
                    }
                }
            }
        })
    }

    /**
     * The first load shows the loading indicator here; pull-to-refresh reloads without calling
     * showLoading.
     */
    override fun initData() {
        showLoading("")
        onLoadOrderDetailsAction()
    }

    /**
     * Refresh reloads the whole order. Load-more is enabled but has no paging: its listener ends
     * the gesture at once, and each detail load also marks load-more as having no more data.
     */
    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                onLoadOrderDetailsAction()
            }
        })
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            })
    }

    /**
     * Sets up the product rows with the refund button shown. A tap on product_layout opens the
     * product; a tap on text_refund is routed by the order status and the row's after-sale status.
     */
    private fun initOrderRecyclerView() {
        val manager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.recyclerView).setFocusableInTouchMode(false)
        manager.setSmoothScrollbarEnabled(true)
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(manager)
        mAdapter = OrderItemAdapter(findViewById(R.id.recyclerView))
        mAdapter!!.isShowRefundBtn = true
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                // position indexes mAdapter's current data, which is replaced on each reload by
                // setOrderProductList.
                val info = mAdapter!!.getData().get(position)
                val status = mDetails!!.status_info!!.getStatus()
                val afterStatus = info.getAfter_status()
                val pid = info.getProduct_id()
                val orderId = info.getOrder_id()
                val orderListId = info.getId()
                when (childView!!.getId()) {
                    R.id.product_layout -> {
                        val bundle = Bundle()
                        bundle.putInt("pId", info.getProduct_id())
                        onIntent(ShopDetailsAct::class.java, bundle)
                    }
                    R.id.text_refund -> {
                        when (status) {
                            // For paid or shipped orders (statuses 2 and 3), an after-sale status
                            // of 0 starts a refund application for this one line; any other value
                            // opens the existing after-sale record.
                            2, 3 -> {
                                when (afterStatus) {
                                    0 -> {
                                        val bundle = Bundle()
                                        bundle.putInt("orderStatus", status) //订单状态
                                        bundle.putInt("pId", pid)
                                        bundle.putInt("orderId", orderId)
                                        bundle.putInt("orderListId", orderListId)
                                        onIntentForResult(OrderRefundApplyAct::class.java, bundle, 8888)
                                    }
                                    else -> { //有售后
                                        val bundle = Bundle()
                                        // The after-sale record id (buyafter_id) is sent under the
                                        // key "orderId", which is the key the refund details
                                        // screen reads here.
                                        bundle.putInt("orderId", info.getBuyafter_id())
                                        onIntentForResult(OrderRefundDetailsAct::class.java, bundle, 8888)
                                    }
                                }
                            }
                            // For status 6 the refund details screen gets the order id and the
                            // line id instead of an after-sale id.
                            6 -> {
                                val bundle = Bundle()
                                bundle.putInt("orderId", orderId)
                                bundle.putInt("orderListId", orderListId)
                                onIntentForResult(OrderRefundDetailsAct::class.java, bundle, 8888)
                            }
                            -1 -> {
                                val bundle = Bundle()
                                bundle.putInt("pId", pid)
                                onIntentForResult(ShopDetailsAct::class.java, bundle, 8888)
                            }
                        }
                    }
                }
            }

        })
    }

    /**
     * Same setup as the product list; its rows are filled from the order's timeline records in
     * setOrderDetails.
     */
    fun initOrderTimeRecyclerView() {
        val manager = LinearLayoutManager(getContext())
        findViewById<RecyclerView>(R.id.rv_time_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_time_list).setNestedScrollingEnabled(false)
        findViewById<RecyclerView>(R.id.rv_time_list).setFocusableInTouchMode(false)
        manager.setSmoothScrollbarEnabled(true)
        findViewById<RecyclerView>(R.id.rv_time_list).setLayoutManager(manager)
        mTimeAdapter = OrderTimeAdapter(findViewById(R.id.rv_time_list))
        findViewById<RecyclerView>(R.id.rv_time_list).setAdapter(mTimeAdapter)
        findViewById<RecyclerView>(R.id.rv_time_list).setItemAnimator(DefaultItemAnimator())
    }

    /**
     * Read from the intent each time it is used. A missing extras bundle or key gives 0, which
     * both load methods reject with a toast before any request is sent.
     */
    val orderId: Int
        get() {
            val bundle = intent.extras ?: return 0
            return bundle.getInt("orderId", 0)
        }
    /**
     * Sent as after_type with the detail request; defaults to 0 when the launching intent does not
     * carry afterType.
     */
    val orderAfterType: Int
        get() {
            val bundle = intent.extras ?: return 0
            return bundle.getInt("afterType", 0)
        }

    /**
     * Used only for orders without an after-sale state. All eight action buttons are hidden first,
     * so each status shows only its own set, and the status text comes from msg1 and msg2 unless a
     * branch overrides it. This method only ever shows fun_layout; it never hides it. Status
     * values outside 1 to 6 keep every button hidden and the previous text colour.
     */
    fun setOrderStatus(details: OrderDetailsResp) {
        // Stops any countdown left from an earlier load before the new status decides whether it
        // should run.
        if (timingThread != null) {
            timingThread!!.stopThread()
        }
        val statusInfo = details.status_info
        findViewById<MediumTextView>(R.id.text_add_comment).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_comment).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_wuliu).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_delete).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_cancel).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_apply_refund).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_confirm).setVisibility(View.GONE)
        findViewById<MediumTextView>(R.id.text_pay).setVisibility(View.GONE)
        findViewById<BoldTextView>(R.id.text_order_status).setText(statusInfo.getMsg1())
        findViewById<MediumTextView>(R.id.text_order_status_msg).setText(statusInfo.getMsg2())
        when (statusInfo.getStatus()) {
            1 -> {
                findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#B47E26"))
                // The timer is built once with a 1000 ms delay and this activity as its listener;
                // later loads of an unpaid order restart the same instance.
                if (timingThread == null) {
                    timingThread = TimingThread()
                    timingThread!!.setThreadDelayMillis(1000)
                    timingThread!!.setLoadListener(this)
                }
                timingThread!!.startThread()
                // Called directly so the countdown text appears at once rather than after the
                // first tick replaces msg2.
                onLoading()
                findViewById<LinearLayout>(R.id.fun_layout).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_pay).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_cancel).setVisibility(View.VISIBLE)
            }
            2 -> {
                findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#B47E26"))
                // Status 2 overrides msg2 with a fixed waiting-for-shipment line and shows no
                // buttons.
                findViewById<MediumTextView>(R.id.text_order_status_msg).setText("您已成功支付订单，请等待发货")
            }
            3 -> {
                findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#B47E26"))
                findViewById<LinearLayout>(R.id.fun_layout).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_wuliu).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_confirm).setVisibility(View.VISIBLE)
                // For shipped orders the message line is then replaced by the latest logistics
                // entry when the logistics request succeeds.
                onLoadLogisticsAction()
            }
            4 -> {
                findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#B47E26"))
                findViewById<MediumTextView>(R.id.text_order_status_msg).setText("期待您对本次购物作出评价喔！")
                findViewById<LinearLayout>(R.id.fun_layout).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_add_comment).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_delete).setVisibility(View.VISIBLE)
            }
            5 -> {
                findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#B47E26"))
                findViewById<MediumTextView>(R.id.text_order_status_msg)
                    .setText("如有问题请联系客服" + details.kefu_mobile)
                findViewById<LinearLayout>(R.id.fun_layout).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_comment).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_delete).setVisibility(View.VISIBLE)
            }
            6 -> {
                findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                // The close reason is msg2 again, now with a prefix in front of it.
                findViewById<MediumTextView>(R.id.text_order_status_msg).setText("关闭原因：" + statusInfo.getMsg2())
                findViewById<LinearLayout>(R.id.fun_layout).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.text_delete).setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Used when after_status is positive. It sets the header from msg and picks the second line
     * from the refund status; it leaves the action buttons, fun_layout and the countdown as they
     * were. A status that no branch lists keeps the earlier colour and message.
     */
    fun setRefundOrderStatus(afterStatus: Int, statusInfo: OrderStatusResp) {
        findViewById<BoldTextView>(R.id.text_order_status).setText(statusInfo.getMsg())
        when (afterStatus) {
            // With afterStatus 0 only refund statuses 1, 2, 3 and 5 change the text; statuses 4
            // and 6 are handled only in the nonzero branch below.
            0 -> {
                when (statusInfo.getStatus()) {
                    1 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额将退回至您的账户")
                    }
                    2 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额将退回至您的账户")
                    }
                    3 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("您的退款申请未通过！")
                    }
                    5 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额已退回至您的账户，请注意查收")
                    }
                }
            }
            else -> {
                when (statusInfo.getStatus()) {
                    1 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额将退回至您的账户")
                    }
                    2 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额将退回至您的账户")
                    }
                    3 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("您的退款申请未通过！")
                    }
                    4 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额将退回至您的账户")
                    }
                    5 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额已退回至您的账户，请注意查收")
                    }
                    6 -> {
                        findViewById<BoldTextView>(R.id.text_order_status).setTextColor(Color.parseColor("#000000"))
                        findViewById<MediumTextView>(R.id.text_order_status_msg).setText("订单金额将退回至您的账户")
                    }
                }
            }
        }
    }

    /**
     * Shows the name and phone on one line, separated by a space, and the address below.
     */
    private fun setOrderAddress(userName: String, phone: String, address: String) {
        findViewById<MediumTextView>(R.id.text_address_title).setText("收货地址")
        findViewById<MediumTextView>(R.id.text_user).setText("$userName $phone")
        findViewById<MediumTextView>(R.id.text_address).setText(address)
    }

    /**
     * Replaces the adapter's rows; the adapter's order status is set before this call in
     * onLoadOrderDetailsAction.
     */
    private fun setOrderProductList(productList: ArrayList<OrderProductInfo>) {
        mAdapter!!.setData(productList)
    }

    /**
     * Stores the reply in mDetails, which the click handlers read, then fills the price summary,
     * remark, order number and timeline. Prices go through stringToFormat after Double-to-string
     * conversion; the coupon line is prefixed with a minus sign.
     */
    private fun setOrderDetails(details: OrderDetailsResp) {
        mDetails = details
        findViewById<RegularTextView>(R.id.text_total_price).setText(
            "¥" + stringToFormat(
                details.product_price.toString()
            )
        )
        findViewById<RegularTextView>(R.id.text_freight_price).setText(
            "¥" + stringToFormat(
                details.send_price.toString()
            )
        )
        findViewById<RegularTextView>(R.id.text_coupon_price).setText(
            "-¥" + stringToFormat(
                details.coupon_price.toString()
            )
        )
        findViewById<RegularTextView>(R.id.text_pay_price).setText(
            "￥" + stringToFormat(
                details.pay_price.toString()
            )
        )
        findViewById<RegularTextView>(R.id.text_remark).setText(details.remark)
        // The line count is only known once the text has been laid out, so the gravity is chosen
        // in a layout callback: a remark that wraps onto more than one line is left-aligned, and a
        // single line is right-aligned.
        findViewById<RegularTextView>(R.id.text_remark).getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (findViewById<RegularTextView>(R.id.text_remark).getLineCount() > 1) {
                        findViewById<RegularTextView>(R.id.text_remark).setGravity(Gravity.LEFT)
                    } else {
                        findViewById<RegularTextView>(R.id.text_remark).setGravity(Gravity.RIGHT)
                    }
                }
            })
        findViewById<RegularTextView>(R.id.text_order_code).setText(details.order_number)
        mTimeAdapter!!.setData(details.getOrder_recode())
    }

    /**
     * An empty image list hides the photo block. Otherwise each image URL is collected into a
     * string list for the grid, and this activity becomes its delegate so taps arrive in
     * onClickNinePhotoItem.
     */
    private fun setOrderTakePhoto(imgData: ArrayList<ImgResp>) {
        if (imgData.size == 0) {
            findViewById<LinearLayout>(R.id.text_order_take_photo).setVisibility(View.GONE)
        }else{
            findViewById<LinearLayout>(R.id.text_order_take_photo).setVisibility(View.VISIBLE)
            val list = ArrayList<String>()
            for (resp in imgData){
                list.add(resp.getImgurl())
            }
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(list)
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
        }
    }

    /**
     * Central reload path used by initData, pull-to-refresh, cancel/confirm success and
     * onActivityResult. It posts uid, token, order id and after-sale type.
     */
    private fun onLoadOrderDetailsAction() {
        if (orderId == 0) {
            showToast("订单信息有误")
            return
        }
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        map["after_type"] = orderAfterType.toString()
        onRequestAction(HttpUrls.ORDER_DETAILS_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The data field is read as a string and handed to Gson; a null parse result shows
                // a toast and leaves the screen unchanged.
                val json = JSONObject(response)
                val data = json.getString("data")
                val resp = Gson().fromJson(data, OrderDetailsResp::class.java)
                if (resp == null) {
                    showToast("订单信息有误")
                    return
                }
                // A positive after_status switches the header to the refund view. In that case
                // mPayEndTime is not updated and setOrderStatus, which hides the buttons and stops
                // the timer, is not called.
                if (resp.after_status > 0) {
                    setRefundOrderStatus(resp.after_status, resp.status_info!!)
                } else {
                    mPayEndTime = resp.countdown_time
                    setOrderStatus(resp)
                }
                setOrderAddress(resp.order_user, resp.order_mobile, resp.address)
                // status_info is dereferenced here for both branches, so the reply must carry it.
                mAdapter!!.setOrderStatus(resp.status_info!!.getStatus())
                setOrderProductList(resp.getSon_list())
                setOrderDetails(resp)
                setOrderTakePhoto(resp.getImgarr())
            }

            // Runs for every outcome, so the loading indicator and the pull-to-refresh gesture are
            // always ended, and load-more stays marked as having no more data.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * Shared by cancel and confirm-receipt; only the URL differs. On success the server message is
     * toasted and the order is reloaded so the new status redraws the buttons.
     */
    fun onCancelOrderAction(orderId: Int, actionUrl: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(actionUrl, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                showLoading("")
                onLoadOrderDetailsAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * On success the server message is toasted and the screen closes 500 ms later, so the toast is
     * posted before the activity finishes.
     */
    fun onDelOrderAction(orderId: Int, actionUrl: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(actionUrl, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                Handler().postDelayed(object : Runnable{
                    override fun run() {
                        finish()
                    }
                },500)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * Called only for shipped orders from setOrderStatus. Unlike the detail load, data is parsed
     * as a JSON object and its wuliu_info field as a list.
     */
    private fun onLoadLogisticsAction() {
        if (orderId == 0) {
            showToast("订单有误")
            return
        }
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(HttpUrls.ORDER_LOGISTICS_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val data = json.getJSONObject("data")
                var list: MutableList<LogisticsResp?>? = Gson().fromJson<MutableList<LogisticsResp?>>(
                    data.optString("wuliu_info"),
                    object : TypeToken<MutableList<LogisticsResp?>?>() {}.type
                )
                // A missing or unparsable wuliu_info field gives an empty list, which shows the
                // no-logistics text. Otherwise only the first entry's text is shown.
                if (list == null) {
                    list = ArrayList()
                }
                if (list.size == 0) {
                    findViewById<MediumTextView>(R.id.text_order_status_msg).setText("暂无物流信息")
                } else {
                    findViewById<MediumTextView>(R.id.text_order_status_msg).setText("物流信息：" + list[0]!!.getContext())
                }
            }

            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * 8888 is the request code of every screen this activity starts for result, so returning from
     * any of them reloads the order, whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            8888 -> {
                showLoading("")
                onLoadOrderDetailsAction()
            }
        }
    }

    /**
     * With exactly one photo the preview opens that photo alone. With more, it opens the whole
     * list at the tapped position. With none, the preview is started without photos. Photos saved
     * from the preview go to BASE_ALBUM_IMG_PATH.
     */
    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String?>?
    ) {
        val file = File(BaseSDPath.BASE_ALBUM_IMG_PATH!!)
        val builder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
            .saveImgDir(file)
        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount() == 1) {
            builder.previewPhoto(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getData().get(0))
        } else if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getItemCount() > 1) {
            builder.previewPhotos(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).getData()) // 当前预览的图片路径集合
                .currentPosition(position) // 当前预览图片的索引
        }
        mContext!!.startActivity(builder.build())
    }

    /**
     * The grid is only displayed here, so reordering, deleting and adding photos are ignored.
     */
    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: java.util.ArrayList<String?>?
    ) {

    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: java.util.ArrayList<String?>?
    ) {

    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: java.util.ArrayList<String?>?
    ) {

    }

    /**
     * Timer callback for unpaid orders. It shows the current remaining time, then lowers it by
     * one. Once the value reaches 0 it stops the timer and leaves the last text in place. For
     * example, starting at 2 shows 00小时00分02秒, then 00小时00分01秒, and the next call stops the timer.
     */
    override fun onLoading() {
        if (mPayEndTime == 0L) {
            timingThread!!.stopThread()
            return
        }
        val timeFormat = getTimeFormat(mPayEndTime)
        val ss = SpannableString("请在" + timeFormat + "内完成支付，超时订单将自动取消")
        // The span colours only the time: it starts at index 2, after the two-character prefix,
        // and covers the formatted length. For 01小时02分05秒 (9 characters) it spans 2 to 11.
        ss.setSpan(ForegroundColorSpan(Color.parseColor("#B47E26")), 2, 2 + timeFormat!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<MediumTextView>(R.id.text_order_status_msg).setText(ss)
        mPayEndTime--
    }

    /**
     * Splits seconds into hours, minutes and seconds and pads each value below 10 with a zero. For
     * example, 3725 gives hour 1, minute 125 / 60 = 2 and second 125 % 60 = 5, that is 01小时02分05秒.
     * Hours of 100 or more are printed in full.
     */
    fun getTimeFormat(time: Long): String? {
        val hour = time / 3600
        val minute = time % 3600 / 60
        val sec = time % 3600 % 60
        return (if (hour < 10) "0$hour" else hour).toString() + "小时" + (if (minute < 10) "0$minute" else minute) + "分" + (if (sec < 10) "0$sec" else sec) + "秒"
    }

    /**
     * Cancels pending requests and stops and drops the timer, so no further ticks call onLoading
     * after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        if (timingThread != null) {
            timingThread!!.stopThread()
            timingThread = null
        }
    }
}
