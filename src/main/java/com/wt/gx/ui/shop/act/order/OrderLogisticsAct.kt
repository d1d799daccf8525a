/*
 * Shows the tracking entries for one order, or an empty-state layout when there are none. initView
 * sets up the refresh layout and adapter, and initData runs the first load. A load needs a
 * non-zero order id, posts uid, token and order_id, and reads the "wuliu_info" array inside the
 * "data" object. Whether that array has entries decides whether the list or the empty layout is
 * shown.
 */
package com.wt.gx.ui.shop.act.order

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.LogisticsResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.order.OrderLogisticsAdapter

import kotlinx.android.synthetic.main.act_order_logistics.*

import org.json.JSONObject

// 查看物流
class OrderLogisticsAct : ProAct() {

    /**
     * Created in initRecyclerView and filled only when a load returns at least one entry.
     */
    var mAdapter: OrderLogisticsAdapter? = null

    override fun initView() {
        setTitle("查看物流")
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        onLoadLogisticsAction()
    }

    private fun initRefreshLayout() {
        // Load more only closes its footer, because the tracking list arrives whole in one
        // response.
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            onLoadLogisticsAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initRecyclerView() {
        // The list is not meant to scroll or take focus on its own, so nested scrolling and
        // touch-mode focus are turned off.
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = OrderLogisticsAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener{
            override fun onItemChildClick(group: ViewGroup?, view: View?, position: Int) {
                val item = mAdapter!!.data[position]
            }
        })
    }

    fun getOrderId(): Int {
        intent.extras ?: return 0
        return intent.extras!!.getInt("orderId", 0)
    }

    /**
     * 加载-物流列表
     */
    private fun onLoadLogisticsAction() {
        // An order id of 0 means the intent carried none, so a toast is shown and no request is
        // sent.
        if (getOrderId() == 0) {
            showToast("订单有误")
            return
        }
        showLoading("")
        val params = mutableMapOf<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = getOrderId().toString()
        onRequestAction(HttpUrls.ORDER_LOGISTICS_URL, HttpUrls.getRequestBody(params), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                // getJSONObject throws if "data" is missing or is not an object, while optString
                // tolerates a missing "wuliu_info".
                val data = jsonObject.getJSONObject("data")
                val wuliuInfo = data.optString("wuliu_info")
                var mutableList = Gson().fromJson<MutableList<LogisticsResp>?>(wuliuInfo,
                    object : TypeToken<MutableList<LogisticsResp>>() {}.type)
                if (mutableList == null) mutableList = mutableListOf()

                // With no entries, the whole refresh layout is hidden and the empty layout is
                // shown in its place. With entries, the two are swapped back and the rows are
                // replaced.
                if (mutableList.size == 0) {
                    smartRefreshLayout.visibility = View.GONE
                    logistics_empty_layout.visibility = View.VISIBLE
                } else {
                    smartRefreshLayout.visibility = View.VISIBLE
                    logistics_empty_layout.visibility = View.GONE
                    mAdapter!!.setData(mutableList)
                }
            }

            override fun onRequestError(response: String) {
            }

            // Stops the loading dialog and both refresh indicators, and marks the footer as having
            // no more data.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_logistics
    }

    /**
     * Requests still pending are cancelled, because their callbacks change this activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
