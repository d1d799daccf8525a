/*
 * Shows the user's course footmarks as a paged, pull-to-refresh list of time groups, each holding
 * a nested list of courses. Becoming visible, refresh and load-more set mPage and call
 * loadDataListAction, which asks the host UserFootmarkAct for data, parses the "data" array with
 * Gson and hands it to setCourseList to replace or append rows. Clearing everything and deleting
 * one entry both go through delFootmarkAction, which on success reloads from page 1. initView must
 * run before onVisibleToUser, because mAdapter is created in initRecyclerView and dereferenced
 * with !! there.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.bean.FootmarkResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.user.act.UserFootmarkAct
import com.wt.gx.utils.dialog.TipsDialog

import org.json.JSONObject

class UserFootmarkCourseFragment() : ProFragment() {
    /**
     * The act argument is ignored; this only delegates to the no-argument constructor.
     */
    constructor(act: ProAct) : this()

    override fun getRootLayoutResID(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initData() {
    }

    override fun initView() {
        hideToolbar()
        initRefreshView()
        initRecyclerView()
        requireView().findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无内容"
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    //====================================== 列表、逻辑 ======================================

    val mAct get() = requireActivity() as UserFootmarkAct
    /**
     * Page numbers are 1-based: refresh and delete reset to 1, load-more adds one, and a failed
     * load-more subtracts one again.
     */
    var mPage = 1
    var mAdapter: BrandAdapter? = null

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Fetches only while the adapter is empty, so coming back to a tab that already has rows
        // does not reload it.
        if (mAdapter!!.data.size == 0) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    // Resetting to 1 makes setCourseList replace the rows instead of appending
                    // them.
                    mPage = 1
                    loadDataListAction()
                }

            })
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    // The page is raised before the request; onRequestError lowers it again on
                    // failure.
                    mPage += 1
                    loadDataListAction()
                }

            })
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = BrandAdapter(requireView().findViewById(R.id.recyclerView), this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(group: ViewGroup?, view: View?, i: Int) {
                var item = mAdapter!!.getItem(i)
            }

        })
    }

    //todo(清空)
    fun onClearAction() {
        val dialog = TipsDialog(context) { view ->
            if (view.id == R.id.tv_confirm) {
                // The confirm button calls the delete path with type 1 and id -1, whereas the
                // single-entry delete in BrandAdapter passes type -1 and a real footmark id.
                delFootmarkAction(1, -1)
            }
        }
        dialog.show()
        dialog.setTips("确定要清空所有课程足迹吗？")
    }

    //todo(设置数据)
    fun setCourseList(list: List<FootmarkResp>) {
        // Any empty page ends load-more with no more data, including an empty first page.
        if (list.size == 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
        }
        // Page 1 swaps the empty layout and the list. For example, a refresh returning 0 items
        // shows the empty layout, while page 3 returning 0 items appends nothing and leaves the
        // existing rows visible.
        if (mPage == 1) {
            if (list.size == 0) {
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    //todo(获取数据)
    fun loadDataListAction() {
        // Type 1 and the current mPage are passed to the host activity; which merge happens is
        // decided later by setCourseList from mPage.
        mAct.onLoadDataListAction(1, mPage, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String) {
                val json = JSONObject(response)
                val data = json.optString("data")
                var tempList: List<FootmarkResp>? = Gson().fromJson(data, object : TypeToken<List<FootmarkResp?>?>() {}.type)
                // A null parse result becomes an empty list, so setCourseList handles it as an
                // empty page.
                if (tempList == null) {
                    tempList = ArrayList()
                }
                setCourseList(tempList)
            }

            // Both the refresh and the load-more indicators are finished, since the callback does
            // not record which gesture started the request.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

        })
    }

    //todo(删除足迹)
    fun delFootmarkAction(type: Int, user_footmark_id: Int) {
        // The host activity performs the delete; a failure leaves the list unchanged.
        showLoading("")
        mAct.onDelFootmarkAction(type, user_footmark_id, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String) {
                val json = JSONObject(response)
                val data = json.optString("data")
                showLoading("")
                // After a delete the list is rebuilt from the server starting at page 1, rather
                // than removing the row locally.
                mPage = 1
                loadDataListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }

        })
    }

    //todo(品牌适配器)
    class BrandAdapter(recyclerView: RecyclerView?, fragment: ProFragment) : BGARecyclerViewAdapter<FootmarkResp>(recyclerView, R.layout.item_footmark_brand) {

        /**
         * The cast means this adapter can only be built with a UserFootmarkCourseFragment; any
         * other ProFragment throws ClassCastException here.
         */
        var mCurtFragment: UserFootmarkCourseFragment = fragment as UserFootmarkCourseFragment

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Clicks on the group's itemLayout are routed to the listener set in initRecyclerView.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: FootmarkResp) {
            helper.setText(R.id.tv_time, model.create_time)
            // Every bind creates a fresh layout manager and CourseAdapter for the nested list, so
            // a recycled row never keeps the previous group's adapter or listener.
            val recyclerView = helper.getView(R.id.recyclerView) as RecyclerView
            recyclerView.layoutManager = LinearLayoutManager(mContext)
            val madapter = CourseAdapter(recyclerView)
            recyclerView.adapter = madapter
            recyclerView.itemAnimator = DefaultItemAnimator()
            madapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
                override fun onItemChildClick(group: ViewGroup?, view: View, i: Int) {
                    val item = madapter.getItem(i)
                    // The clicked child's view id selects the action: itemLayout opens course
                    // details, btn_del asks for confirmation before deleting.
                    if (view.id == R.id.itemLayout) {
                        val bundle = Bundle()
                        // return_id is passed as the course id for CourseDetailsAct, while
                        // deletion below uses the footmark entry's own id.
                        bundle.putInt("courseId", item!!.return_id)
                        mCurtFragment.onIntent(CourseDetailsAct::class.java, bundle)
                    } else if (view.id == R.id.btn_del) {
                        val dialog = TipsDialog(mContext) { view ->
                            if (view.id == R.id.tv_confirm) {
                                // Type -1 together with the entry id deletes this single footmark
                                // through the fragment, which then reloads from page 1.
                                mCurtFragment.delFootmarkAction(-1, item!!.id)
                            }
                        }
                        dialog.show()
                        dialog.setTips("确定要删除该条足迹吗？")
                    }
                }

            })
            // The group's son_list supplies the course rows for the nested list.
            madapter.setData(model.son_list)
        }

    }

    //todo(课程适配器)
    class CourseAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<FootmarkResp.SonListDTO>(recyclerView, R.layout.item_collect_course) {

        /**
         * Registering both children lets the listener in BrandAdapter.fillData receive each click
         * and tell the two apart by view id.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.btn_del)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, item: FootmarkResp.SonListDTO) {
            val infoDTO = item.info
            // info is dereferenced with !!, so a course entry without info throws while binding.
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.courseImg), infoDTO!!.icon)
            helper.setText(R.id.courseName, infoDTO.title)
            helper.setText(R.id.courseTime, infoDTO.bref)
            // The price is shown with a yuan sign prefix, formatted by the item's
            // StringFormatToTwo.
            helper.setText(R.id.coursePrice, "￥" + item.StringFormatToTwo(infoDTO.price))
            helper.setText(R.id.courseSign, infoDTO.study_num.toString() + "人学过")
            // The delete icon is set on each bind, so every row shows the footmark delete image.
            helper.getImageView(R.id.btn_del).setImageResource(R.mipmap.pic_user_footmark_del)
        }
    }

}
