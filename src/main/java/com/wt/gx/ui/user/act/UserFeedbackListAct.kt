package com.wt.gx.ui.user.act

import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.FeedbackResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.adapter.UserFeedbackAdapter

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

import java.util.ArrayList
import java.util.HashMap

/**
 * 我的反馈
 */
class UserFeedbackListAct : ProAct() {

    private var mAdapter: UserFeedbackAdapter? = null
    /**
     * One-based page counter; refresh resets it to 1 and load-more advances it before the request
     * is sent.
     */
    var mPage = 1

    override fun initView() {
        setTitle("我的反馈")

        // 初始化刷新控件
        initRefreshView()
        initRecyclerView()
        base_empty_text.text = "暂无数据"
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            // Restart from the first page so the result replaces the list instead of being
            // appended to it.
            mPage = 1
            onLoadFeedbackListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            mPage += 1
            onLoadFeedbackListAction()
        }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(getContext())

        mAdapter = UserFeedbackAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                val item = mAdapter!!.data[position] as FeedbackResp
            }
        })
    }

    override fun initListener() {

    }

    override fun initData() {
        showLoading("")
        mPage = 1
        onLoadFeedbackListAction()
    }

    /**
     * 加载反馈数据
     */
    private fun onLoadFeedbackListAction() {
        // 请求参数
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["page"] = mPage.toString()
        // Each request asks for a fixed page size of 20 items.
        params["num"] = "20"
        onRequestAction(
            HttpUrls.USER_FEEDBACK_LIST_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestError(error: String) {

                }

                override fun onRequestSuccess(code: String, response: String) {
                    val data = JSONObject(response).getString("data")
                    var itemList = Gson().fromJson<List<FeedbackResp>>(
                        data,
                        object : TypeToken<List<FeedbackResp?>?>() {}.type
                    )
                    // Gson returns null when "data" is JSON null or empty, so a missing list is
                    // treated as an empty page and the size checks below still work.
                    if (itemList == null) itemList = ArrayList()
                    // Only a completely empty page ends load-more; a short but non-empty page
                    // leaves it enabled.
                    if (itemList.size == 0) {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData()
                    }
                    // Page 1 replaces the adapter contents; every later page is appended.
                    if (mPage == 1) {
                        mAdapter!!.setData(itemList)
                    } else {
                        mAdapter!!.addMoreData(itemList)
                    }
                    // The empty view depends on the adapter's total contents, so an empty later
                    // page keeps the earlier items visible.
                    if (mAdapter!!.data.size == 0) {
                        base_empty_layout.visibility = View.VISIBLE
                        base_empty_layout.setBackgroundColor(Color.parseColor("#F2F3F5"))
                        recyclerView.visibility = View.GONE
                    } else {
                        base_empty_layout.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }

                // Runs after both success and error, stopping the loading dialog and whichever of
                // refresh or load-more started this request.
                override fun onRequestFinish() {
                    hideLoading()
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling pending requests keeps their callbacks from touching this screen's views
        // after it is destroyed.
        onCancelRequest()
    }

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }
}
