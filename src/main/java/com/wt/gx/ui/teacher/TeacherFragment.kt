/*
 * Shows a paged list of teachers with pull-to-refresh and load-more, requesting 20 items per page.
 * A refresh and the first load reset mPage to 1, and a load-more raises it before the request. The
 * success callback replaces the adapter data on page 1 and appends it on later pages, then shows
 * either the list or the empty view. The finish callback hides loading and ends both refresh and
 * load-more. Tapping an item opens the details screen only after the login check passes.
 */
package com.wt.gx.ui.teacher

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.TeacherResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.teacher.act.TeacherDetailsAct
import com.wt.gx.ui.teacher.adapter.TeacherAdapter
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.tab_teacher.*

import org.json.JSONObject

class TeacherFragment : ProFragment() {
    var mTeacherAdapter: TeacherAdapter? = null
    /**
     * The page number is shared by the listeners and the request callbacks: 1 means replace the
     * data, and anything higher means append to it.
     */
    var mPage = 1

    override fun getRootLayoutResID(): Int = R.layout.tab_teacher

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initListener() {}

    override fun initView() {
        hideToolbar()
        // The toolbar is hidden, so the title bar gets top padding equal to the status bar height.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadTeacherListAction()
    }

    fun initRefreshLayout() {
        //刷新
        refreshLayout.setOnRefreshListener {
            // Going back to page 1 makes the success callback replace the list instead of
            // appending to it.
            mPage = 1
            loadTeacherListAction()
        }
        //加载更多
        refreshLayout.setOnLoadMoreListener {
            // The page goes up before the request so that the next page is asked for. A failed
            // request lowers it again.
            mPage++
            loadTeacherListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(Apps.dp2px(15f), Apps.dp2px(15f), Apps.dp2px(15f), Apps.dp2px(15f)))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mTeacherAdapter = TeacherAdapter(recyclerView).also {
            recyclerView.adapter = it
        }
        recyclerView.itemAnimator = DefaultItemAnimator()
        mTeacherAdapter!!.setOnItemChildClickListener { _, view, position ->
            val itemData = mTeacherAdapter!!.data[position]
            when (view.id) {
                R.id.itemLayout -> {
                    if (isValidaLogin()) {
                        val bundle = Bundle()
                        bundle.putInt("teacherId", itemData.id)
                        bundle.putInt("showType", 2)
                        onIntent(TeacherDetailsAct::class.java, bundle)
                    }
                }
                else -> {}
            }
        }

        base_empty_text.text = "暂无数据"
    }

    /**
     * 获取老师列表
     */
    fun loadTeacherListAction() {
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["page"] = "$mPage"
        // The page size is fixed at 20 items.
        params["num"] = "20"
        onRequestAction(HttpUrls.TEACHER_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                var list = Gson().fromJson<ArrayList<TeacherResp>>(data, object : TypeToken<ArrayList<TeacherResp>>() {}.type)
                // Missing or empty data makes Gson return null, so it is replaced with an empty
                // list.
                if (list == null) list = ArrayList()
                // Only an empty page stops load-more. A page with fewer than 20 items does not.
                if (list.size == 0) {
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
                mTeacherAdapter!!.also {
                    if (mPage == 1) {
                        it.data = list
                    } else {
                        it.addMoreData(list)
                    }
                    // This checks the total after merging. For example, an empty page 3 added to
                    // 40 existing items still leaves the list visible.
                    if (it.data.size == 0) {
                        it.clear()
                        recyclerView.visibility = View.GONE
                        base_empty_layout.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        base_empty_layout.visibility = View.GONE
                    }
                }
            }

            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }
        })
    }
}
