/*
 * Shows the signed-in user's course orders as a paged list with pull-to-refresh and load-more, and
 * sends taps on an order to course details, a refund application or refund details. Every load
 * goes through onLoadCourseOrderListAction, which posts the current mPage with a page size of 20.
 * The parsed list goes to setCourseOrderList, which replaces the adapter data on page 1 and
 * appends it on later pages. mPage is the shared state: the first load, a refresh and a return
 * from either refund screen reset it to 1, load-more increments it, and a failed request undoes
 * that increment.
 */
package com.wt.gx.ui.user.act

import android.content.Intent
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
import com.wt.gx.http.bean.CourseOrderResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.user.adapter.UserCourseOrderAdapter

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class UserCourseOrderAct : ProAct() {

    /**
     * Page sent with the next request, starting at 1; set it before calling
     * onLoadCourseOrderListAction, because setCourseOrderList reads it to choose between replacing
     * and appending.
     */
    var mPage = 1

    var mOrderAdapter: UserCourseOrderAdapter? = null


    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("课程订单")
        initRefreshView()
        initRecyclerView()
    }

    override fun initData() {
        // The loading indicator opened here is closed in onRequestFinish.
        showLoading("")
        mPage = 1
        onLoadCourseOrderListAction()
    }

    override fun initListener() {

    }

    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadCourseOrderListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // The page is bumped before the request, for example from 2 to 3, and onRequestError
            // brings it back to 2 if that request fails.
            mPage++
            onLoadCourseOrderListAction()
        }
    }

    private fun initRecyclerView() {
        base_empty_text.text = "暂无订单"

        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusableInTouchMode = false
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mOrderAdapter = UserCourseOrderAdapter(recyclerView)
        recyclerView.adapter = mOrderAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mOrderAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                val bean = mOrderAdapter!!.data[position]
                // Both tap targets need a valid login, so the tap is dropped when isValidaLogin is
                // false.
                if (!isValidaLogin()) {
                    return
                }

                // The row itself opens the course by course_id, while the status text acts on the
                // refund state.
                if (childView.id == R.id.itemLayout) {
                    val bundle = Bundle()
                    bundle.putInt("courseId",bean!!.course_id)
                    onIntent(CourseDetailsAct::class.java, bundle)
                } else if (childView.id == R.id.text_status) {
                    // refund_status: 0 = no refund yet, 1..4 = refund in progress or done
                    when (bean!!.refund_status) {
                        0 -> {
                            // 退款申请
                            val bundle = Bundle()
                            bundle.putInt("refundType", 2)
                            bundle.putString("refundPrice", bean.pay_price)
                            bundle.putInt("refundApplyId", bean.id)
                            // Request code 8888 makes onActivityResult reload page 1 when the
                            // refund screen returns.
                            onIntentForResult(UserRefundApplyAct::class.java, bundle,8888)
                        }
                        1, 2, 3, 4 -> {
                            // 退款详情
                            if (bean.refund_id.isEmpty()) {
                                showToast("退款信息有误！")
                                return
                            }
                            val bundle = Bundle()
                            bundle.putInt("orderId", bean.refund_id.toInt())
                            onIntentForResult(UserRefundDetailsAct::class.java, bundle,8888)
                        }
                    }
                }
            }
        })
    }

    fun setCourseOrderList(list: List<CourseOrderResp>) {
        // An empty page turns off further load-more. On page 1 it also clears the adapter, so the
        // empty layout is shown.
        if (list.size == 0) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            mOrderAdapter!!.data = list
        } else {
            mOrderAdapter!!.addMoreData(list)
        }
        // Visibility follows the whole adapter data, not only the latest page, so an empty later
        // page keeps the earlier orders on screen.
        if (mOrderAdapter!!.data.size == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is checked, so a cancelled refund screen also triggers a reload.
        if (requestCode == 8888) {
            mPage = 1
            onLoadCourseOrderListAction()
        }
    }

    /**
     * 获取课程订单列表信息
     */
    private fun onLoadCourseOrderListAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = "$mPage"
        map["num"] = "20"

        onRequestAction(HttpUrls.USER_COURSE_ORDER_LIST_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {

                override fun onRequestSuccess(msg: String, response: String) {
                    val jsonDataObj = JSONObject(response).optString("data")
                    val list = Gson().fromJson<List<CourseOrderResp>>(jsonDataObj,
                        object : TypeToken<List<CourseOrderResp>>() {}.type) ?: ArrayList()

                    setCourseOrderList(list)
                }

                override fun onRequestFinish() {
                    hideLoading()
                    // One request serves the first load, refresh and load-more, so all three
                    // indicators are stopped here.
                    smartRefreshLayout.finishRefresh()
                    smartRefreshLayout.finishLoadMore()
                }

                // A failed load-more gives its page back, so the next load-more asks for it again.
                override fun onRequestError(response: String) {
                    if (mPage > 1) mPage--
                }
            })
    }

}
