/*
 * Shows the user's collected courses as a paged list with pull-to-refresh and load-more. Pages are
 * fetched through the host UserCollectAct's onLoadDataListAction with type 1 and mPage. The
 * results are parsed by Gson into CollectResp items and handed to setCourseList, which replaces
 * the list on page 1 and appends on later pages. mPage is shared by the refresh, load-more, error
 * and result paths, which reset, advance or roll it back around a request. Tapping a row opens
 * course details or the audio player; tapping the collect icon sends a collect request and, on
 * success, removes the row recorded in mSelectPosition.
 */
package com.wt.gx.ui.user.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.music.CourseCatalogResp
import com.valtavia.library.utils.music.MusicManager
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CollectResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.course.music.MusicPlayActNew
import com.wt.gx.ui.user.act.UserCollectAct

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class UserCollectCourseFragment() : ProFragment(),
    ICollectInterface {
    /**
     * The act argument is not stored; the host is read through mAct instead.
     */
    constructor(act: ProAct) : this()

    /**
     * The cast runs when this is read, so any host other than UserCollectAct throws
     * ClassCastException.
     */
    val mAct: UserCollectAct get() = requireActivity() as UserCollectAct

    /**
     * Page of the most recent request; 1 means the result replaces the list, and higher values
     * append to it.
     */
    var mPage = 1

    /**
     * Row whose collect icon was tapped last; setCollectResult removes this row, so it must be set
     * before onCollectAction is called.
     */
    var mSelectPosition = -1

    /**
     * Created in initView; later code asserts it non-null, so initView has to run before
     * onVisibleToUser or any load.
     */
    var mAdapter: CourseAdapter? = null

    override fun getRootLayoutResID(): Int = R.layout.include_recyclerview_list

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun initView() {
        hideToolbar()

        initRefreshView()

        initRecyclerView()

        base_empty_text.text = "暂无内容"
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()

        // Loads only while the list is empty, so returning to this tab after a successful load
        // does not fetch again.
        if (mAdapter!!.data.size == 0){
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    /**
     * 初始化刷新组件
     */
    private fun initRefreshView() {
        smartRefreshLayout.setEnableLoadMore(true)

        //下拉刷新
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            loadDataListAction()
        }

        //上拉加载
        smartRefreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError steps it back if the load
            // fails.
            ++mPage
            loadDataListAction()
        }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        //初始化适配器
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = CourseAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { _, childView, position ->

            val data = mAdapter!!.data[position]

            // Neither tap does anything unless isValidaLogin returns true.
            if (!isValidaLogin()) {
                return@setOnItemChildClickListener
            }

            when (childView.id) {
                R.id.itemLayout -> {

                    val courseInfo = data.info

                    // Type 1 opens the course details page by return_id; any other type is played
                    // as audio through a one-item playlist built from the course info.
                    if (courseInfo.course_type == 1) {
                        val bundle = Bundle()
                        bundle.putInt("courseId", data.return_id)
                        onIntentForResult(CourseDetailsAct::class.java, bundle, 8888)
                    } else {
                        val catalogList = ArrayList<CourseCatalogResp.CatalogChildResp>()
                        val course = CourseCatalogResp.CatalogChildResp()
                        course.title = courseInfo.title
                        course.id = courseInfo.id
                        course.file_url = courseInfo.file_url
                        catalogList.add(course)
                        MusicManager.getInstance().courseMusicList = catalogList

                        // If the tapped entry is already the current catalog, the player opens
                        // without touching MusicManager's current ids. Otherwise the current
                        // catalog is cleared to -1 and mCurtCourseId is set to the course's
                        // course_id first. For example, with mCurtCatalogId 12 and a tapped id 12,
                        // only the playlist is replaced before the player opens.
                        if (MusicManager.getInstance().mCurtCatalogId == course.id) {
                            val bundle = Bundle()
                            bundle.putInt("catalogId", course.id)
                            onIntentForResult(MusicPlayActNew::class.java, bundle, 8888)
                        } else {
                            MusicManager.getInstance().mCurtCatalogId = -1
                            MusicManager.getInstance().mCurtCourseId = courseInfo.course_id

                            val bundle = Bundle()
                            bundle.putInt("catalogId", course.id)
                            onIntentForResult(MusicPlayActNew::class.java, bundle, 8888)
                        }
                    }
                }
                R.id.collect_img -> {

                    // Saved before the request because the success callback only receives the
                    // message and response.
                    mSelectPosition = position

                    onCollectAction(1, data.return_id, data.ml_id)
                }
            }
        }
    }

    /**
     * 设置列表
     */
    fun setCourseList(list: List<CollectResp>) {

        //数据为空
        if (list.size == 0) {
            // An empty page of any number, including the first, stops further load-more.
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }

        // On a later page the items are appended, and an empty later page leaves the list and its
        // visibility as they were.
        if (mPage == 1) {
            if (list.size == 0) {
                base_empty_layout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both screens opened from this list use 8888; on return the first page is reloaded
        // whatever the result code.
        if (requestCode == 8888) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    /**
     * 获取列表数据
     */
    fun loadDataListAction() {
        mAct.onLoadDataListAction(1, mPage, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {

                val dataArr = JSONObject(response).optString("data")

                var dataList = Gson().fromJson<ArrayList<CollectResp>>(
                    dataArr,
                    object :
                        TypeToken<List<CollectResp>>() {}.type
                )
                // When Gson yields null, an empty list stands in, so setCourseList treats the
                // reply as an empty page.
                if (dataList == null) {
                    dataList = ArrayList()
                }

                setCourseList(dataList)
            }

            override fun onRequestFinish() {
                hideLoading()
                // Both indicators are closed because this callback serves refresh and load-more
                // alike.
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String?) {
                if (mPage > 1) mPage--
            }
        })
    }

    /**
     * 收藏课程
     */
    fun onCollectAction(type: Int, returnId: Int, mlId: Int) {
        val parameters = HashMap<String, String>()
        parameters["uid"] = getUId().toString()
        parameters["token"] = getToken()
        parameters["type"] = type.toString()
        parameters["return_id"] = returnId.toString()
        parameters["ml_id"] = mlId.toString()

        onRequestAction(HttpUrls.COLLECT_URL, HttpUrls.getRequestBody(parameters), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val dataObj = JSONObject(response)
                setCollectResult(msg!!, dataObj)
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String?) {

            }
        })
    }

    /**
     * 取消收藏
     */
    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)

        // Removes the row by the position stored at tap time, then shows the empty layout if no
        // rows remain.
        mAdapter!!.removeItem(mSelectPosition)

        if (mAdapter!!.data.size == 0) {
            base_empty_layout.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            base_empty_layout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Binds each CollectResp to item_collect_course and registers itemLayout and collect_img as
     * the child views whose clicks reach the listener set in initRecyclerView.
     */
    class CourseAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<CollectResp>(recyclerView, R.layout.item_collect_course) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.collect_img)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CollectResp) {
            val courseInfo = model.info
            ImageUtil.getInstance().loadImage(mContext, helper.getImageView(R.id.class_img), courseInfo.icon)
            helper.setText(R.id.class_name_text, courseInfo.title)
            helper.setText(R.id.class_type_text, courseInfo.bref)
            // The text is set but hidden with INVISIBLE, which keeps its space in the layout.
            helper.setVisibility(R.id.class_type_text, View.INVISIBLE)
            helper.setText(R.id.class_price_text, "￥" + model.StringFormatToTwo(courseInfo.price))
            helper.setText(R.id.study_count_text, "${courseInfo.study_num}人学过")
            helper.setVisibility(R.id.view_line, View.INVISIBLE)
        }
    }

}
