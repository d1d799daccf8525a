/*
 * Shows a paged course list with four sort controls, pull-to-refresh and load-more. The three sort
 * flags (isHot, isTime, isBuy), together with mPage, are the shared state that every request is
 * built from. The default control clears all three flags; each of the other three clears the other
 * two, toggles its own flag and restarts at page 1. loadCourseListAction then sends the page, a
 * size of 20 and any nonzero flag. Its callback replaces or appends adapter data and switches
 * between the list and the empty view.
 */
package com.wt.gx.ui.course

import android.graphics.Color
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
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.course.adapter.CourseAdapter
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.tab_course.*
import org.json.JSONObject
import java.util.ArrayList

class CourseFragment : ProFragment() {

    var mCourseAdapter:CourseAdapter? = null
    /**
     * One-based page to request; sort changes and refresh set it to 1, load-more raises it by one.
     */
    var mPage = 1
    /**
     * Each sort flag is 0 when off, 1 after a tap that shows the down arrow and 2 after one that
     * shows the up arrow; the click handlers zero the other flags, so at most one is nonzero.
     */
    var isHot = 0
    var isTime = 0
    var isBuy = 0
    override fun getRootLayoutResID(): Int = R.layout.tab_course

    override fun initView() {
        hideToolbar()
        titleBar_layout.setPadding(0,getStatusBarHeight(),0,0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        // Clearing all three flags here means the next request carries no sort key at all.
        text_defult.setOnClickListener {
            setSortDefault()
            text_defult.setTextColor(Color.parseColor("#b1791e"))
            isHot = 0
            isTime = 0
            isBuy = 0
            showLoading("")
            mPage = 1
            loadCourseListAction()
        }
        // The tapped flag itself is not cleared, because setSortHot reads its current value to
        // choose the next direction.
        hot_layout.setOnClickListener {
            isTime = 0
            isBuy = 0
            setSortDefault()
            setSortHot()
        }
        time_layout.setOnClickListener {
            isHot = 0
            isBuy = 0
            setSortDefault()
            setSortTime()
        }
        sales_layout.setOnClickListener {
            isHot = 0
            isTime = 0
            setSortDefault()
            setSortSales()
        }
    }

    override fun initData() {
        showLoading("")
        loadCourseListAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    fun initRefreshLayout() {
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadCourseListAction()
        }
        // The page is raised before the request, and onRequestError lowers it again if the request
        // fails.
        refreshLayout.setOnLoadMoreListener {
            mPage++
            loadCourseListAction()
        }
    }

    fun initRecyclerView() {
        val spacePX = Apps.dp2px(15f)
        val spaceVPX = Apps.dp2px(10f)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(spacePX,spacePX,spaceVPX,spaceVPX))
        recyclerView.layoutManager = LinearLayoutManager(context)
        mCourseAdapter = CourseAdapter(recyclerView)
        recyclerView.adapter = mCourseAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // The position indexes the adapter's current data; only taps on itemLayout react, and only
        // after the login check passes.
        mCourseAdapter!!.setOnItemChildClickListener { parent, childView, position ->
            val courseResp = mCourseAdapter!!.data[position]
            when(childView.id){
                R.id.itemLayout -> {
                    if(isValidaLogin()){
                        val bundle = Bundle()
                        bundle.putInt("courseId",courseResp.id)
                        onIntentForResult(CourseDetailsAct::class.java,bundle,8888)
                    }
                }
            }
        }
        base_empty_text.text = "暂无数据"
    }

    fun setSortDefault(){
        text_defult.setTextColor(Color.parseColor("#1a1a1a"))
        text_hot.setTextColor(Color.parseColor("#1a1a1a"))
        img_hot.setImageResource(R.mipmap.pic_sort_default)
        text_time.setTextColor(Color.parseColor("#1a1a1a"))
        img_time.setImageResource(R.mipmap.pic_sort_default)
        text_sales.setTextColor(Color.parseColor("#1a1a1a"))
        img_sales.setImageResource(R.mipmap.pic_sort_default)
    }

    fun setSortHot(){
        // Toggle example: the first tap turns 0 into 1 (down), the second turns 1 into 2 (up), and
        // the third turns 2 back into 1.
        if(isHot == 0 || isHot == 2){
            text_hot.setTextColor(Color.parseColor("#b1791e"))
            img_hot.setImageResource(R.mipmap.pic_sort_down)
            isHot = 1
        }else{
            text_hot.setTextColor(Color.parseColor("#b1791e"))
            img_hot.setImageResource(R.mipmap.pic_sort_up)
            isHot = 2
        }
        showLoading("")
        mPage = 1
        loadCourseListAction()
    }

    fun setSortTime(){
        if(isTime == 0 || isTime == 2){
            text_time.setTextColor(Color.parseColor("#b1791e"))
            img_time.setImageResource(R.mipmap.pic_sort_down)
            isTime = 1
        }else{
            text_time.setTextColor(Color.parseColor("#b1791e"))
            img_time.setImageResource(R.mipmap.pic_sort_up)
            isTime = 2
        }
        showLoading("")
        mPage = 1
        loadCourseListAction()
    }

    fun setSortSales(){
        if(isBuy == 0 || isBuy == 2){
            text_sales.setTextColor(Color.parseColor("#b1791e"))
            img_sales.setImageResource(R.mipmap.pic_sort_down)
            isBuy = 1
        }else{
            text_sales.setTextColor(Color.parseColor("#b1791e"))
            img_sales.setImageResource(R.mipmap.pic_sort_up)
            isBuy = 2
        }
        showLoading("")
        mPage = 1
        loadCourseListAction()
    }

    /**
     * 课程列表
     */
    fun loadCourseListAction(){
        val mRequestMap = mutableMapOf<String,String>()
        // Example: page 3 with isTime at 2 sends page=3, num=20 and is_time=2.
        mRequestMap["page"] = mPage.toString()
        mRequestMap["num"] = 20.toString()
        if(isHot != 0){
            mRequestMap["is_hot"] = isHot.toString()
        }
        if(isTime != 0){
            mRequestMap["is_time"] = isTime.toString()
        }
        if(isBuy != 0){
            mRequestMap["is_buy"] = isBuy.toString()
        }
        onRequestAction(HttpUrls.COURSE_LIST_URL,HttpUrls.getRequestBody(mRequestMap),object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // A null result from parsing the data field is replaced by an empty list, so the
                // code below never sees null.
                val mDataJsonStr = JSONObject(response).optString("data")
                var mCourseList = Gson().fromJson<ArrayList<CourseResp>>(mDataJsonStr,object :
                    TypeToken<ArrayList<CourseResp>>(){}.type)
                if(mCourseList == null){
                    mCourseList = ArrayList()
                }
                // An empty page stops further load-more, and this includes an empty first page.
                if(mCourseList.size == 0){
                    refreshLayout.finishLoadMoreWithNoMoreData()
                }
                // Page 1 replaces everything shown, so a new sort or a refresh discards the old
                // rows; later pages are appended.
                if(mPage == 1){
                    mCourseAdapter!!.data = mCourseList
                }else{
                    mCourseAdapter!!.addMoreData(mCourseList)
                }
                // The check uses the adapter's total data, not the latest page. An empty later
                // page therefore leaves the existing rows visible.
                if(mCourseAdapter!!.data.size == 0){
                    mCourseAdapter!!.clear()
                    recyclerView.visibility = View.GONE
                    base_empty_layout.visibility = View.VISIBLE
                }else{
                    recyclerView.visibility = View.VISIBLE
                    base_empty_layout.visibility = View.GONE
                }
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            // Runs after both success and error, so the loading dialog, refresh and load-more
            // indicators are always closed.
            override fun onRequestFinish() {
                hideLoading()
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        })
    }


}
