/*
 * Shows a paged list of courses for one category passed in the intent, loading 20 at a time.
 * Pull-to-refresh resets mPage to 1 and load-more increments it; both then call
 * loadCourseListAction. On success, the callback replaces the adapter data for page 1 and appends
 * it for later pages. Tapping an item opens the course details, but only after the login check
 * passes.
 */
package com.wt.gx.ui.course.act

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CourseResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.adapter.CourseAdapter
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

/**
 * 分类列表
 */
class CourseListAct : ProAct() {
    /**
     * Created in initRecyclerView, which initView calls; the adapter must exist before any request
     * returns, because the callback dereferences it with !!.
     */
    var mCourseAdapter: CourseAdapter? = null
    /**
     * The current 1-based page, sent as "page". It changes before each request, so the callback
     * can tell a refresh from a load-more.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        // Throws if the intent has no extras, or if "brandTitle" is missing.
        title = getBrandTitle()!!
        showRightLabel(R.mipmap.pic_title_icon1)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        loadCourseListAction()
    }

    override fun initListener() {
    }

    fun initRefreshLayout() {
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            loadCourseListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // Incremented before the request, so from page 2 this asks for page 3.
            mPage++
            loadCourseListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(Apps.dp2px(15f), Apps.dp2px(15f), Apps.dp2px(10f), Apps.dp2px(10f)))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mCourseAdapter = CourseAdapter(recyclerView)
        recyclerView.adapter = mCourseAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Only taps on the child with id itemLayout react. The position indexes the adapter's
        // current data.
        mCourseAdapter!!.setOnItemChildClickListener { _, childView, position ->
            val model = mCourseAdapter!!.data[position]
            when (childView.id) {
                R.id.itemLayout -> {
                    if (isValidaLogin()) {
                        val bundle = Bundle()
                        bundle.putInt("courseId", model.id)
                        onIntentForResult(CourseDetailsAct::class.java, bundle, 8888)
                    }
                }
            }
        }
        base_empty_text.text = "暂无数据"
    }

    /**
     * 获取课程标题
     */
    fun getBrandTitle(): String? {
        return intent.extras!!.getString("brandTitle")
    }

    /**
     * 获取课程分类
     */
    fun getBrandId(): Int? {
        // getInt returns 0 when "brandId" is absent, so type_id is then "0". Missing extras throw.
        return intent.extras!!.getInt("brandId")
    }

    /**
     * 获取课程
     */
    fun loadCourseListAction() {
        val properties = HashMap<String, String>()
        properties["page"] = mPage.toString()
        properties["num"] = "20"
        properties["type_id"] = getBrandId().toString()

        onRequestAction(HttpUrls.COURSE_LIST_URL, HttpUrls.getRequestBody(properties), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response).optString("data")
                // Gson gives null for an empty or missing data string, hence the empty-list
                // fallback.
                var list = Gson().fromJson<ArrayList<CourseResp>>(json, object : TypeToken<ArrayList<CourseResp>>() {}.type)
                if (list == null) {
                    list = ArrayList()
                }
                // Any empty page, even the first, ends load-more with no more data.
                if (list.size == 0) {
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
                // Page 1 replaces the whole list, so a refresh drops earlier pages.
                if (mPage == 1) {
                    mCourseAdapter!!.data = list
                } else {
                    mCourseAdapter!!.addMoreData(list)
                }

                // Checks the adapter's total size, not this page's, so an empty page 3 keeps the
                // list visible.
                if (mCourseAdapter!!.data.size == 0) {
                    mCourseAdapter!!.clear()
                    recyclerView.visibility = View.GONE
                    base_empty_layout.visibility = View.VISIBLE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    base_empty_layout.visibility = View.GONE
                }
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            // Runs after success or error, so the spinner and both indicators always close.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout!!.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }
}
