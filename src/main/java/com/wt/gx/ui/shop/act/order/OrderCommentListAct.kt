/*
 * Shows the reviews left on one order in a pull-to-refresh list, and lets the user open a reviewed
 * product or delete a review. initView builds the refresh layout and adapter, then initData runs
 * the first load. Each load posts uid, token and the order id from the launching intent, parses
 * the "data" array with Gson and replaces the adapter rows. A delete posts the comment id and, on
 * success, reloads the whole list so the removed row disappears.
 */
package com.wt.gx.ui.shop.act.order

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.OrderCommentResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.act.ShopDetailsAct
import com.wt.gx.ui.shop.adapter.order.OrderCommentAdapter
import com.wt.gx.utils.dialog.TipsDialog

import kotlinx.android.synthetic.main.act_order_comment_list.*

import org.json.JSONObject

class OrderCommentListAct : ProAct() {

    /**
     * Assigned in initCommentRecyclerView; the request callback and click listener use !! on it,
     * so they rely on that setup having run first.
     */
    var mAdapter: OrderCommentAdapter? = null

    override fun initView() {
        setTitle("发布评价")
        initRefreshLayout()
        initCommentRecyclerView()
    }

    override fun initListener() {

    }

    override fun initData() {
        onLoadCommentListAction()
    }

    private fun initRefreshLayout() {
        // Load more is enabled, but its listener only closes the footer, because one response
        // carries the whole list and there is no next page to fetch.
        smartRefreshLayout.setEnableLoadMore(true)
        // Pull-to-refresh reruns the full load, and onRequestFinish then closes the refresh
        // indicator.
        smartRefreshLayout.setOnRefreshListener {
            onLoadCommentListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initCommentRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = OrderCommentAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Child clicks are routed by view id: the product area opens the product's details, and
        // the delete label asks for confirmation first.
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener{
            override fun onItemChildClick(group: ViewGroup?, view: View, position: Int) {
                // position indexes the adapter's current rows, which each load replaces.
                val item = mAdapter!!.data[position]
                if (view.id == R.id.product_layout) {
                    val bundle = Bundle()
                    // The detail screen is keyed by "pId" from the item's info_json id, not by the
                    // comment's own id.
                    bundle.putInt("pId", item.info_json.id)
                    onIntent(ShopDetailsAct::class.java, bundle)
                } else if (view.id == R.id.comment_del_text) {
                    // Only the confirm button starts the delete; any other click passed to this
                    // callback is ignored.
                    val dialog = TipsDialog(context, TipsDialog.OnClick {
                        if (it!!.id == R.id.tv_confirm) {
                            onDeleteCommentAction(item.id)
                        }
                    })
                    dialog.show()
                    dialog.setTips("确认要删除该条评价吗？删除后不可恢复。")
                }
            }
        })
    }


    fun getOrderId(): Int {
        // Returns 0 when the screen was started without extras, and also when "orderId" is absent
        // from them.
        intent.extras ?: return 0
        return intent.extras!!.getInt("orderId", 0)
    }

    /**
     * 加载-评论列表
     */
    private fun onLoadCommentListAction() {
        showLoading("")
        val params = mutableMapOf<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["order_id"] = getOrderId().toString()
        onRequestAction(HttpUrls.ORDER_COMMENT_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                // Gson reads "data" as a list of OrderCommentResp; a null result becomes an empty
                // list, so setData still runs and the old rows are cleared.
                var mutableList = Gson().fromJson<MutableList<OrderCommentResp>?>(data,
                    object : TypeToken<MutableList<OrderCommentResp>>() {}.type)
                if (mutableList == null) mutableList = mutableListOf()
                mAdapter!!.setData(mutableList)
            }

            override fun onRequestError(response: String) {
            }

            // Closes the loading dialog and both refresh-layout indicators, and
            // finishLoadMoreWithNoMoreData marks the footer as having no further pages.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMoreWithNoMoreData()
            }
        })
    }

    /**
     * 删除评论
     */
    fun onDeleteCommentAction(commentId: Int) {
        showLoading("")
        val params = mutableMapOf<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["comment_id"] = commentId.toString()
        onRequestAction(HttpUrls.ORDER_COMMENT_DEL_URL, HttpUrls.getRequestBody(params), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                onLoadCommentListAction()
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_order_comment_list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels requests still in flight when the screen is destroyed, since their callbacks
        // update this activity's views.
        onCancelRequest()
    }
}
