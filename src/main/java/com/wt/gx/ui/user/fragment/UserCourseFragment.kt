/*
 * Shows the signed-in user's courses in two lists, valid and invalid, each with its own
 * UserCourseAdapter and its own empty-state view. initView sets up the toolbar, pull-to-refresh
 * and both RecyclerViews, and initData then shows a loader and posts uid and token to the
 * course-list endpoint. The response's data object is split into its valid and invalid arrays,
 * parsed with the two TypeToken subclasses and passed to setValidCourseList and
 * setInvalidCourseList, which switch between the list and the empty view. The setters dereference
 * the adapters with !!, so initView must run before any response is handled. Tapping a row in
 * either list opens course details for that row's cid once the login check passes.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CourseResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.user.act.UserCourseOrderAct
import com.wt.gx.ui.user.adapter.UserCourseAdapter
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.fragment_user_course_list.view.*

import org.json.JSONObject

class UserCourseFragment : ProFragment() {

    /**
     * Both adapters stay null until their init method runs from initView.
     */
    var mInvalidAdapter: UserCourseAdapter? = null
    var mValidAdapter: UserCourseAdapter? = null

    override fun initView() {
        setTitle("我的课程")
        setRightTextView("课程订单")
        toolbarRightText.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        initRefreshView()
        initValidRecyclerView()
        initInvalidRecyclerView()
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_course_list
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {
            // The order screen opens only when isValidaLogin passes; otherwise the tap does
            // nothing.
            if (isValidaLogin()) {
                onIntent(UserCourseOrderAct::class.java)
            }
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initData() {
        showLoading("")
        onLoadCourseListAction()
    }

    private fun initRefreshView() {
        requireView().smartRefreshLayout.setEnableLoadMore(true)
        // Refresh and load-more both re-run the same full request with no page parameter, so
        // load-more fetches the whole list again.
        requireView().smartRefreshLayout.setOnRefreshListener {
            onLoadCourseListAction()
        }
        requireView().smartRefreshLayout.setOnLoadMoreListener {
            onLoadCourseListAction()
        }
    }

    private fun initValidRecyclerView() {
        // Each empty view contains a tv_hint TextView, and the text is set through that view's own
        // id.
        requireView().findViewById<View>(R.id.valid_empty).findViewById<TextView>(R.id.tv_hint).text =
            "暂无课程"
        requireView().recyclerView.setHasFixedSize(true)
        requireView().recyclerView.isNestedScrollingEnabled = false
        requireView().recyclerView.isFocusableInTouchMode = false
        // spacing (15dp) is passed as the first two arguments and top_bot (10dp) as the last two,
        // both converted to pixels by Apps.dp2px.
        val spacing = Apps.dp2px(15f)
        val top_bot = Apps.dp2px(10f)
        requireView().recyclerView.addItemDecoration(
            LinearSpacingItemDecoration(
                spacing,
                spacing,
                top_bot,
                top_bot
            )
        )
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        mValidAdapter = UserCourseAdapter(requireView().recyclerView)
        requireView().recyclerView.adapter = mValidAdapter
        requireView().recyclerView.itemAnimator = DefaultItemAnimator()
        // This fires for child views inside a row. position indexes the adapter's current data,
        // and that row's cid is passed to CourseDetailsAct under the key courseId.
        mValidAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val resp = mValidAdapter!!.data[position]
            if (isValidaLogin()) {
                val bundle = Bundle()
                bundle.putInt("courseId", resp.cid)
                onIntent(CourseDetailsAct::class.java, bundle)
            }
        }
    }

    private fun initInvalidRecyclerView() {
        requireView().findViewById<View>(R.id.invalid_empty).findViewById<TextView>(R.id.tv_hint).text =
            "暂无课程"
        requireView().rvInvalid.setHasFixedSize(true)
        requireView().rvInvalid.isNestedScrollingEnabled = false
        requireView().rvInvalid.isFocusableInTouchMode = false
        val spacing = Apps.dp2px(15f)
        val top_bot = Apps.dp2px(10f)
        requireView().rvInvalid.addItemDecoration(
            LinearSpacingItemDecoration(
                spacing,
                spacing,
                top_bot,
                top_bot
            )
        )
        requireView().rvInvalid.layoutManager = LinearLayoutManager(context)
        mInvalidAdapter = UserCourseAdapter(requireView().rvInvalid)
        requireView().rvInvalid.adapter = mInvalidAdapter
        requireView().rvInvalid.itemAnimator = DefaultItemAnimator()
        // Rows in the invalid list use the same flow, so they also open the details page.
        mInvalidAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val resp = mInvalidAdapter!!.data[position]
            if (isValidaLogin()) {
                val bundle = Bundle()
                bundle.putInt("courseId", resp.cid)
                onIntent(CourseDetailsAct::class.java, bundle)
            }
        }
    }

    fun setValidCourseList(list: List<CourseResp>) {
        // An empty list shows the empty view and hides the RecyclerView without calling setData,
        // so the adapter keeps its earlier rows, hidden.
        if (list.size == 0) {
            requireView().findViewById<View>(R.id.valid_empty).visibility = View.VISIBLE
            requireView().recyclerView.visibility = View.GONE
            return
        }
        requireView().findViewById<View>(R.id.valid_empty).visibility = View.GONE
        requireView().recyclerView.visibility = View.VISIBLE
        mValidAdapter!!.setData(list)
    }

    fun setInvalidCourseList(list: List<CourseResp>) {
        // Mirrors setValidCourseList for rvInvalid and the invalid_empty view.
        if (list.size == 0) {
            requireView().findViewById<View>(R.id.invalid_empty).visibility = View.VISIBLE
            requireView().rvInvalid.visibility = View.GONE
            return
        }
        requireView().findViewById<View>(R.id.invalid_empty).visibility = View.GONE
        requireView().rvInvalid.visibility = View.VISIBLE
        mInvalidAdapter!!.setData(list)
    }

    /*
     * 加载课程列表
     */
    private fun onLoadCourseListAction() {
        val map: MutableMap<String, String> = HashMap()
        // Only uid and token are sent, and both lists are read from the one response.
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        onRequestAction(
            HttpUrls.USER_COURSE_LIST_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // Both arrays are read from the same data object under the keys valid and
                    // invalid.
                    val json = JSONObject(response).optJSONObject("data")

                    //有效课程列表
                    val validList = Gson().fromJson<ArrayList<CourseResp>>(
                        json!!.optString("valid"),
                        ValidCourseListToken().type
                    ) ?: ArrayList()
                    // When Gson returns null, for example because optString gave an empty string
                    // for a missing key, the elvis fallback passes an empty list, which shows the
                    // empty view.
                    setValidCourseList(validList)

                    //无效课程列表
                    val list = Gson().fromJson<ArrayList<CourseResp>>(
                        json.optString("invalid"),
                        InvalidCourseListToken().type
                    ) ?: ArrayList()
                    setInvalidCourseList(list)
                }

                // Errors leave both lists and their visibility as they were.
                override fun onRequestError(response: String) {}

                // Stops the loader started in initData and both refresh indicators. Load-more is
                // always marked as having no more data, because one request returns the full
                // lists.
                override fun onRequestFinish() {
                    hideLoading()
                    requireView().smartRefreshLayout.finishRefresh()
                    requireView().smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }
            })
    }

}
