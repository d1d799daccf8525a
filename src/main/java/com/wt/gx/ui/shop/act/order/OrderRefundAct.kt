/*
 * Shows a paged list of refund orders loaded from ORDER_REFUND_LIST_URL, 20 rows per request, in a
 * RecyclerView inside a SmartRefreshLayout. mPage is the shared page cursor. initData,
 * pull-to-refresh and a return from the details screen reset it to 1, load-more raises it by one,
 * and onLoadOrderListAction reads it to decide whether to replace or append the adapter's rows.
 * Tapping an item's status text opens OrderRefundDetailsAct with request code 8888, and when that
 * result comes back the list reloads from page 1.
 */
package com.wt.gx.ui.shop.act.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.OrderRefundResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.order.OrderRefundAdapter
import org.json.JSONObject

class OrderRefundAct : ProAct() {
    var mAdapter: OrderRefundAdapter? = null
    /**
     * Page of the next request: 1 replaces the adapter's rows, while any higher value appends to
     * them.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("退款商品")
        // The refresh layout and the list are wired in initView, so they exist before initData
        // starts the first load.
        initRefreshLayout()
        initOrderRecyclerView()
    }

    override fun initListener() {}

    override fun initData() {
        showLoading("")
        mPage = 1
        onLoadOrderListAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Pull-to-refresh restarts at page 1, while load-more raises the page before requesting,
        // so after two load-mores the next request asks for page 3.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            onLoadOrderListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            mPage++
            onLoadOrderListAction()
        }
    }

    private fun initOrderRecyclerView() {
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无退款订单"
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = OrderRefundAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The row is found by position in the adapter's data; only clicks on text_after_status
        // react, passing the item's id as "orderId".
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                val resp = mAdapter!!.data[position]
                if (childView.id == R.id.text_after_status) {
                    val bundle = Bundle()
                    bundle.putInt("orderId", resp.id)
                    // Request code 8888 must match the check in onActivityResult, or returning
                    // from the details screen will not reload the list.
                    onIntentForResult(OrderRefundDetailsAct::class.java, bundle, 8888)
                }
            }
        })
    }

    private fun onLoadOrderListAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // Page size is fixed at 20 rows per request.
        map["num"] = "20"
        map["page"] = mPage.toString()
        onRequestAction(HttpUrls.ORDER_REFUND_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val json = JSONObject(response)
                val gson = Gson()
                // The "data" array is parsed into OrderRefundResp items, and a null parse result
                // is treated as an empty list.
                var resps = gson.fromJson<List<OrderRefundResp>>(json.getString("data"), object : TypeToken<List<OrderRefundResp?>?>() {}.type)
                if (resps == null) {
                    resps = ArrayList()
                }
                // An empty page marks the end of the data, so load-more stops offering further
                // pages.
                if (resps.size == 0) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
                }
                if (mPage == 1) {
                    mAdapter!!.setData(resps)
                } else {
                    mAdapter!!.addMoreData(resps)
                }
                // The empty view depends on the adapter's total row count, not on this page: an
                // empty page 3 after 40 rows still shows the list.
                if (mAdapter!!.data.size == 0) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.VISIBLE)
                } else {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setVisibility(View.VISIBLE)
                    findViewById<LinearLayout>(R.id.base_empty_layout).setVisibility(View.GONE)
                }
            }

            override fun onRequestFinish() {
                // Clears the loading indicator and both the refresh and load-more indicators for
                // this request.
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            override fun onRequestError(response: String?) {}
        })
    }

    private fun onCancelOrderAction(orderId: Int, url: String) {
        showLoading("")
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = orderId.toString()
        onRequestAction(url, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                showToast(msg)
                showLoading("")
                mPage = 1
                onLoadOrderListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String?) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code and data are ignored, so any return from request 8888 reloads from page
        // 1.
        if (requestCode == 8888) {
            showLoading("")
            mPage = 1
            onLoadOrderListAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
