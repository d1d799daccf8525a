/*
 * Shows the user's orders as a paged list filtered by tab, and routes each row's buttons to a
 * server call or to another screen. Tab selection, pull-to-refresh, load-more and any result
 * returning with request code 8888 all go through onLoadOrderListAction. That method posts the
 * current mType and mPage, then replaces the adapter data for page 1 or appends for later pages.
 * Those two fields are shared state that every caller must set before loading, and the error
 * callback rolls mPage back. Delete, cancel and confirm-receipt each show a confirmation dialog,
 * then call onCancelOrderAction with their own URL, then reload from page 1.
 */
package com.wt.gx.ui.shop.act.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.OrderCommentItem
import com.wt.gx.http.bean.OrderInfo
import com.wt.gx.http.bean.OrderPrepayResp
import com.wt.gx.http.bean.OrderProductInfo
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.act.ShopDetailsAct
import com.wt.gx.ui.shop.adapter.order.OrderListAdapter
import com.wt.gx.utils.dialog.TipsDialog
import kotlinx.android.synthetic.main.act_order_list.*
import org.json.JSONObject

/**
 * Order list screen whose views come from act_order_list through synthetic view references, so
 * they can only be touched after the layout is set.
 */
class OrderListAct : ProAct() {

    /**
     * Created in initOrderRecyclerView. Every later use dereferences it with !!, so the list must
     * be set up before any load callback arrives.
     */
    var mAdapter: OrderListAdapter? = null

    /**
     * Tab position, also sent to the server as "type": 0 is the first tab and 4 the last.
     */
    var mType: Int = 0
    /**
     * One-based page number. Page 1 replaces the list and higher pages append to it.
     */
    var mPage: Int = 1

    /**
     * A single dialog shared by delete, cancel and confirm-receipt. Each click installs a new
     * listener, so the dialog acts for whichever row opened it last.
     */
    var mTipsDialog: TipsDialog? = null


    override fun getLayoutId(): Int {
        return R.layout.act_order_list
    }

    override fun initListener() {
    }

    /**
     * Registers the tab listener that initData depends on. For any non-zero order type, the first
     * load comes from that listener.
     */
    override fun initView() {

        setTitle("我的订单")

        initTabLayout()
        initRefreshLayout()
        initOrderRecyclerView()

        mTipsDialog = TipsDialog(getContext())

    }


    /**
     * With type 0 the first tab is already current, so selecting it would not reach onTabSelected;
     * the list is loaded directly instead. Any other type selects its tab and lets the listener
     * load. For example, orderType 3 selects the fourth tab, which sets mType to 3 and requests
     * page 1. The type must lie between 0 and 4, the number of tabs added.
     */
    override fun initData() {

        mType = getOrderType()
        if (mType == 0) {
            showLoading("")
            mPage = 1
            onLoadOrderListAction()
        } else {
            val tabAt = xTabLayout.getTabAt(mType)
            tabAt!!.select()

        }
    }


    private fun initTabLayout() {

        xTabLayout.addTab(xTabLayout.newTab().setText("全部"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待付款"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待发货"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待收货"))
        xTabLayout.addTab(xTabLayout.newTab().setText("待评价"))

        xTabLayout.setTabMode(XTabLayout.MODE_FIXED)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // The empty-state message is built from the tab text. The first tab's text is
                // blanked so that message carries no status word.
                var tabText = tab!!.text
                if ("全部" == tabText) {
                    tabText = ""
                }
                empty_text.text = "您还没有${tabText}订单哦~"
                // The tab position is used as-is for the server's type filter, so the order in
                // which tabs are added must match the server's type values.
                mType = tab.position
                showLoading("")
                mPage = 1
                onLoadOrderListAction()
            }

            override fun onTabReselected(tab: XTabLayout.Tab?) {}

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}
        })
    }


    private fun initRefreshLayout() {
        // Refresh restarts at page 1. Load-more increments the page before requesting, and
        // onRequestError undoes that increment if the request fails.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                mPage = 1
                onLoadOrderListAction()
            }
        })
        smartRefreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                mPage++
                onLoadOrderListAction()
            }
        })
    }


    private fun initOrderRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = OrderListAdapter(recyclerView)
        recyclerView.adapter = mAdapter

        recyclerView.setItemAnimator(DefaultItemAnimator())

        // Child clicks are dispatched by view id. The clicked order is read from the adapter when
        // the click happens and captured by the dialog listeners below.
        mAdapter!!.setOnItemChildClickListener(BGAOnItemChildClickListener { parent, childView, position ->
            val orderInfo = mAdapter!!.data[position]

            //删除订单
            if (childView.id == R.id.text_left) {
                // The dialog is shown first, then retitled and given a new listener. Only the
                // confirm button acts, and closing the dialog any other way does nothing.
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("提示")
                mTipsDialog!!.setTips("您确定要删除该订单吗？删除后不可恢复。")
                mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        if (view!!.id == R.id.tv_confirm) {
                            // Delete, cancel and confirm-receipt share onCancelOrderAction and
                            // differ only in the URL they pass.
                            onCancelOrderAction(orderInfo.id, HttpUrls.ORDER_DELETE_URL)
                        }
                    }
                })
            }
            //取消订单
            else if (childView.id == R.id.text_right_one) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("提示")
                mTipsDialog!!.setTips("确定要取消该订单吗？")
                mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        if (view!!.id == R.id.tv_confirm) {
                            onCancelOrderAction(orderInfo.id, HttpUrls.ORDER_CANCEL_URL)
                        }
                    }
                })
            }
            //订单物流
            else if (childView.id == R.id.text_wl) {
                // Opened without a request code, so returning from logistics does not reload the
                // list.
                val mBundle = Bundle()
                mBundle.putInt("orderId", orderInfo.id)
                onIntent(OrderLogisticsAct::class.java, mBundle)
            }
            //订单详情
            else if (childView.id == R.id.text_right_two) {
                val mBundle = Bundle()
                mBundle.putInt("afterType", 2)
                mBundle.putInt("orderId", orderInfo.id)
                // Opened with request code 8888, so onActivityResult reloads page 1 when this
                // screen returns.
                onIntentForResult(OrderDetailsAct::class.java, mBundle, 8888)
            }
            //立即付款
            else if (childView.id == R.id.text_pay) {
                // Builds the payment request from this row's own fields, mapping countdown_time to
                // zfend_time.
                val resp = OrderPrepayResp()
                resp.order_number = orderInfo.order_number
                resp.order_id = orderInfo.id
                resp.uid = orderInfo.uid
                resp.pay_price = orderInfo.pay_price
                resp.zfend_time = orderInfo.countdown_time
                val mBundle = Bundle()
                mBundle.putSerializable("prepayOrder", resp)
                mBundle.putInt("dataType", 2)
                onIntentForResult(OrderPayAct::class.java, mBundle, 8888)
            }
            //确认收货
            else if (childView.id == R.id.text_del) {
                mTipsDialog!!.show()
                mTipsDialog!!.setTipsTitle("温馨提示")
                mTipsDialog!!.setTips("请务必确认您已经收到货。")
                mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        if (view!!.id == R.id.tv_confirm) {
                            onCancelOrderAction(orderInfo.id, HttpUrls.ORDER_ACCEPT_URL)
                        }
                    }
                })
            }
            //评论晒单
            else if (childView.id == R.id.text_receive) {
                // Builds one comment entry per product in the order. For example, an order with
                // two products yields two entries that share the same orderId and carry their own
                // product ids, titles, prices and counts.
                val pList = ArrayList<OrderCommentItem>()

                for (item in orderInfo.son_list) {
                    val orderItem = OrderCommentItem()
                    orderItem.orderId = orderInfo.id
                    orderItem.returnId = item.id
                    orderItem.pId = item.product_id
                    orderItem.pTitle = item.info_json.title
                    orderItem.pImgUrl = item.info_json.icon
                    orderItem.pPrice = item.info_json.price
                    orderItem.pCount = item.num
                    pList.add(orderItem)
                }

                val mBundle = Bundle()
                mBundle.putInt("orderId", orderInfo.id)
                mBundle.putSerializable("pList", pList)
                onIntentForResult(OrderCommentAct::class.java, mBundle, 8888)
            }
            //查看评论
            else if (childView.id == R.id.text_query_comment) {
                val mBundle = Bundle()
                mBundle.putInt("orderId", orderInfo.id)
                onIntent(OrderCommentListAct::class.java, mBundle)
            }
            //查看退款
            else if (childView.id == R.id.text_refund) {
                val mBundle = Bundle()
                mBundle.putInt("afterType", 2)
                mBundle.putInt("orderId", orderInfo.id)
                onIntentForResult(OrderDetailsAct::class.java, mBundle, 8888)
            }
        })

        mAdapter!!.setOnProductAfterClickListener(object : OrderListAdapter.IProductAfterClickListener {

            // Chooses a screen from the order status and the product's after-sale status. Status 2
            // or 3 with after_status 0 opens the refund application. Status 2 or 3 with
            // after_status 1 to 3 opens refund details. Status 6 opens refund details by order and
            // line id, and status -1 opens the product page. Any other combination does nothing.
            override fun onProductClick(orderStatus: Int, product: OrderProductInfo) {
                val after_status = product.buyafter_info.after_status
                val product_id = product.product_id
                val order_id = product.order_id
                val id = product.id

                if (orderStatus == 2 || orderStatus == 3) {
                    if (after_status == 0) {
                        val mBundle = Bundle()
                        mBundle.putInt("orderStatus", orderStatus)
                        mBundle.putInt("pId", product_id)
                        mBundle.putInt("orderId", order_id)
                        mBundle.putInt("orderListId", id)
                        onIntentForResult(OrderRefundApplyAct::class.java, mBundle, 8888)
                    } else if (after_status == 1 || after_status == 2 || after_status == 3) {
                        val mBundle = Bundle()
                        // The refund details screen receives buyafter_id under the key "orderId",
                        // not the order's id.
                        mBundle.putInt("orderId", product.buyafter_id)
                        onIntentForResult(OrderRefundDetailsAct::class.java, mBundle, 8888)
                    }
                } else if (orderStatus == 6) {
                    val mBundle = Bundle()
                    mBundle.putInt("orderId", order_id)
                    mBundle.putInt("orderListId", id)
                    onIntentForResult(OrderRefundDetailsAct::class.java, mBundle, 8888)

                } else if (orderStatus == -1) {
                    val infoProduct = product.info_json
                    val mBundle = Bundle()
                    mBundle.putInt("pId", infoProduct.id)
                    onIntentForResult(ShopDetailsAct::class.java, mBundle, 8888)
                }
            }
        })


    }


    /**
     * Returns 0, the first tab, when the screen was started without extras or without an
     * "orderType" value.
     */
    fun getOrderType(): Int {
        val extras = intent.extras ?: return 0
        return extras.getInt("orderType", 0)
    }


    /**
     * Requests one page of 20 orders for the current mType and mPage. Callers must set both fields
     * before calling.
     */
    private fun onLoadOrderListAction() {

        var params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["type"] = mType.toString()
        params["page"] = mPage.toString()
        params["num"] = "20"

        val requestBody = HttpUrls.getRequestBody(params)

        onRequestAction(HttpUrls.ORDER_LIST_URL, requestBody, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, json: String) {
                val jSONObject = JSONObject(json)
                val data = jSONObject.getString("data")
                // Gson returns null when "data" is JSON null, and the elvis operator turns that
                // into an empty list.
                val listOrder = Gson().fromJson<List<OrderInfo>>(data, object : TypeToken<List<OrderInfo>>() {
                }.type) ?: ArrayList()

                // An empty page ends load-more. For example, if page 3 returns no orders, the
                // footer shows that no more data remains.
                if (listOrder.size == 0) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

                // A first page replaces the whole list and scrolls back to the top, so switching
                // tabs or refreshing always starts at the first order.
                if (mPage == 1) {
                    mAdapter!!.setData(listOrder)
                    recyclerView.run {
                        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
                        (layoutManager as LinearLayoutManager).stackFromEnd = false
                    }
                } else {
                    mAdapter!!.addMoreData(listOrder)
                }

                // The empty-state view depends on the adapter's total size, not the page just
                // loaded. An empty later page therefore keeps the existing rows visible.
                if (mAdapter!!.data.size == 0) {
                    smartRefreshLayout.visibility = View.GONE
                    order_empty_layout.visibility = View.VISIBLE
                } else {
                    smartRefreshLayout.visibility = View.VISIBLE
                    order_empty_layout.visibility = View.GONE
                }


            }

            // Clears the loading indicator and ends both the refresh and load-more animations,
            // whichever one started this request.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }
        })
    }


    /**
     * Posts the order id with the user's credentials to the given URL. On success it shows the
     * server message and reloads page 1, so the list reflects the changed status.
     */
    internal fun onCancelOrderAction(orderId: Int, url: String) {
        showLoading("")
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = orderId.toString()

        val requestBody = HttpUrls.getRequestBody(params)

        onRequestAction(url, requestBody, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, json: String) {
                showToast(msg)
                showLoading("")
                mPage = 1
                onLoadOrderListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {}
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for request code 8888, including a cancelled one, reloads page 1 of the
        // current tab.
        if (requestCode == 8888) {
            showLoading("")
            mPage = 1
            onLoadOrderListAction()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled here because their callbacks write to this screen's views
        // and adapter.
        onCancelRequest()
    }


}
