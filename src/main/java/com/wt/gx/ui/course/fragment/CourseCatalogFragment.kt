package com.wt.gx.ui.course.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.music.CourseCatalogResp
import com.valtavia.library.utils.music.MusicManager
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.course.adapter.CourseCatalogAdapter
import com.wt.gx.ui.course.music.MusicPlayActNew
import com.wt.gx.utils.dialog.TipsDialog
import org.json.JSONObject

/**
 * 课程目录Fragment
 */

class CourseCatalogFragment() :
    ProFragment() {
    constructor(courseId: Int) : this() { arguments = Bundle().apply { putInt("courseId", courseId) } }

    /**
     * Sent as course_id in the list and play-record requests and as return_id in collect. Stored
     * as MusicManager's mCurtCourseId when audio starts. Kept in the arguments, so a fragment the
     * system re-creates still has it.
     */
    var mCourseId: Int
        get() = requireArguments().getInt("courseId")
        set(value) { requireArguments().putInt("courseId", value) }
    var mAdapter: CourseCatalogAdapter? = null


    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_course_catalog
    }


    override fun initView() {
        initRecyclerView()
        val emptyText = requireView().findViewById<MediumTextView>(R.id.base_empty_text)
        emptyText.text = "暂无数据"
    }

    /**
     * Loads only while the adapter is empty, so coming back to a tab that already has items does
     * not refetch. mAdapter must already exist, which initView ensures.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        if (mAdapter!!.data.size == 0) {
            showLoading("")
            loadCourseCatalogListAction()
        }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    /**
     * Does nothing before initRecyclerView has created mAdapter, because setCatalogList writes
     * into the adapter and the view. Runs after the player screen returns and after a collect
     * request.
     */
    fun onRefreshData() {
        if (mAdapter != null) {
            showLoading("")
            loadCourseCatalogListAction()
        }
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        mAdapter = CourseCatalogAdapter(requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                val item = mAdapter!!.data[position]
                childView.id
            }
        })

        mAdapter!!.setOnCatalogItemClickListener(object :
            CourseCatalogAdapter.ICatalogItemClickListener {
            override fun onItemClickListener(
                mView: View,
                item: CourseCatalogResp,
                catalogChild: CourseCatalogResp.CatalogChildResp
            ) {
                when (mView.id) {
                    R.id.itemLayout -> {
                        // Every item is open when the course is bought or userType is 2. Otherwise
                        // only try_see == 1 items play and the rest show the purchase prompt. The
                        // host must be CourseDetailsAct, since video and buy actions cast the
                        // context to it.
                        if (mAdapter!!.isBuy || getUserType() == 2) {
                            // course_type 2 is audio, opened in MusicPlayActNew. Any other type is
                            // video, shown by the host activity.
                            if (catalogChild.course_type == 2) {
                                // The player queue is every child of every section, flattened in
                                // display order.
                                val list = java.util.ArrayList<CourseCatalogResp.CatalogChildResp>()
                                for (catalog1 in mAdapter!!.data) {
                                    for (catalog2 in catalog1.childList) {
                                        list.add(catalog2)
                                    }
                                }
                                MusicManager.getInstance().courseMusicList = list
                                // An item that is already playing just reopens the player.
                                // MusicManager is left untouched, and the return skips the
                                // isPlaying sweep and the play record.
                                if (catalogChild.isPlaying) {
                                    val bundle = Bundle()
                                    bundle.putInt("catalogId", catalogChild.id)
                                    onIntentForResult(MusicPlayActNew::class.java, bundle, 8888)
                                    return
                                } else {
                                    // -1 means no current audio, the same value setCatalogList
                                    // checks. The player is started with the catalogId passed in
                                    // the bundle.
                                    MusicManager.getInstance().mCurtCatalogId = -1
                                    MusicManager.getInstance().mCurtCourseId = mCourseId
                                    val bundle = Bundle()
                                    bundle.putInt("catalogId", catalogChild.id)
                                    onIntentForResult(MusicPlayActNew::class.java, bundle, 8888)
                                }
                            } else {
                                // A video that is already playing is not restarted and no play
                                // record is sent.
                                if (catalogChild.isPlaying) {
                                    showToast("此视频正在播放中~")
                                    return
                                } else {
                                    val musicHelper = MusicManager.getInstance().musicHelper
                                    // Audio is paused only when MusicManager has a current catalog
                                    // (not -1), before the video is shown.
                                    if (MusicManager.getInstance().mCurtCatalogId != -1) {
                                        musicHelper.onPauseMusic()
                                    }
                                    (context as CourseDetailsAct).showVideoViews(catalogChild)
                                }
                            }
                            // Afterwards exactly the child with this id, across all sections, has
                            // isPlaying true. A full notifyDataSetChanged is used because the old
                            // and new items can be in different sections.
                            for (catalog1 in mAdapter!!.data) {
                                for (catalog2 in catalog1.childList) {
                                    if (catalog2.id == catalogChild.id) {
                                        catalog2.isPlaying = true
                                    } else {
                                        catalog2.isPlaying = false
                                    }
                                }
                            }
                            mAdapter!!.notifyDataSetChanged()
                            // A play record is sent only when an item newly starts, never on the
                            // early returns above.
                            addPlayRecordAction(catalogChild.id)
                        } else {
                            if (catalogChild.try_see == 1) {
                                if (catalogChild.course_type == 2) {
                                    // The trial queue holds only children with try_see == 1.
                                    val list = java.util.ArrayList<CourseCatalogResp.CatalogChildResp>()
                                    for (catalog1 in mAdapter!!.data) {
                                        for (catalog2 in catalog1.childList) {
                                            if (catalog2.try_see == 1) {
                                                list.add(catalog2)
                                            }
                                        }
                                    }
                                    MusicManager.getInstance().courseMusicList = list
                                    if (catalogChild.isPlaying) {
                                        val bundle = Bundle()
                                        bundle.putInt("catalogId", catalogChild.id)
                                        onIntentForResult(MusicPlayActNew::class.java, bundle, 8888)
                                        return
                                    } else {
                                        MusicManager.getInstance().mCurtCatalogId = -1
                                        MusicManager.getInstance().mCurtCourseId = mCourseId
                                        val bundle = Bundle()
                                        bundle.putInt("catalogId", catalogChild.id)
                                        onIntentForResult(MusicPlayActNew::class.java, bundle, 8888)
                                    }
                                } else {
                                    if (catalogChild.isPlaying) {
                                        showToast("此视频正在播放中~")
                                        return
                                    } else {
                                        val musicHelper = MusicManager.getInstance().musicHelper
                                        if (MusicManager.getInstance().mCurtCatalogId != -1) {
                                            musicHelper.onPauseMusic()
                                        }
                                        (context as CourseDetailsAct).showVideoViews(catalogChild)
                                    }
                                }
                                for (catalog1 in mAdapter!!.data) {
                                    for (catalog2 in catalog1.childList) {
                                        if (catalog2.id == catalogChild.id) {
                                            catalog2.isPlaying = true
                                        } else {
                                            catalog2.isPlaying = false
                                        }
                                    }
                                }
                                mAdapter!!.notifyDataSetChanged()
                                addPlayRecordAction(catalogChild.id)
                            } else {
                                // Only the tv_confirm button leads to the host's purchase flow.
                                var dialog = TipsDialog(context,object : TipsDialog.OnClick {
                                    override fun click(view: View) {
                                        if (view!!.id == R.id.tv_confirm) {
                                            (context as CourseDetailsAct).showBuyAction()
                                        }
                                    }
                                })
                                dialog.show()
                                dialog.setConfirmText("去购买")
                                dialog.setTipsTitle("温馨提示")
                                dialog.setTips("请先购买课程！")
                            }
                        }
                    }
                    // After the collect request succeeds, the list reloads.
                    R.id.text_collect -> {
                        onCollectAction(catalogChild.id)
                    }
                }
            }
        })
    }

    /**
     * The child whose id matches MusicManager's current catalog is marked playing before binding,
     * so the indicator survives a reload. Flags are only set to true here, never cleared.
     */
    fun setCatalogList(isBuy: Boolean, catalogList: List<CourseCatalogResp>) {
        val musicCatalogId = MusicManager.getInstance().mCurtCatalogId
        if (musicCatalogId != -1) {
            for (catalog1 in catalogList) {
                for (catalog2 in catalog1.childList) {
                    if (catalog2.id == musicCatalogId) {
                        catalog2.isPlaying = true
                    }
                }
            }
        }
        mAdapter!!.isBuy = isBuy
        mAdapter!!.data = catalogList
        // An empty list hides the RecyclerView and shows base_empty_layout, whose text initView
        // sets.
        if (mAdapter!!.data.size == 0) {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility =
                View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 8888 is the request code for every MusicPlayActNew launch. On return the list reloads so
        // the playing flag follows MusicManager's current catalog.
        if (requestCode == 8888) {
            onRefreshData()
        }
    }

    /**
     * is_buy == 1 marks the course as bought, and data holds the section array. Errors only clear
     * the loading state in onRequestFinish.
     */
    fun loadCourseCatalogListAction() {
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["course_id"] = mCourseId.toString()
        onRequestAction(
            HttpUrls.COURSE_CATALOG_LIST_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val respObj = JSONObject(response!!)
                    val isBuy = respObj.optInt("is_buy") == 1
                    val catalogListStr = respObj.optString("data")
                    var catalogList =
                        Gson().fromJson<ArrayList<CourseCatalogResp>>(
                            catalogListStr,
                            object : TypeToken<ArrayList<CourseCatalogResp>>() {}.type
                        )
                    // A null parse result becomes an empty list, so the empty layout shows instead
                    // of a crash in setCatalogList.
                    if (catalogList == null) {
                        catalogList = ArrayList()
                    }
                    setCatalogList(isBuy, catalogList)
                }

                override fun onRequestError(error: String?) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * type 1 with return_id (course) and ml_id (catalog item) identifies what is collected. On
     * success the server message is toasted and the list reloads.
     */
    fun onCollectAction(catalogId: Int) {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["type"] = "1"
        params["return_id"] = mCourseId.toString()
        params["ml_id"] = catalogId.toString()
        onRequestAction(HttpUrls.COLLECT_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val respObj = JSONObject(response!!)
                    showToast(msg)
                    onRefreshData()
                }

                override fun onRequestError(error: String?) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

    /**
     * No loading indicator is shown, and the response does not change the list.
     */
    fun addPlayRecordAction(catalogId: Int) {
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["course_id"] = mCourseId.toString()
        params["ml_id"] = catalogId.toString()
        onRequestAction(
            HttpUrls.COURSE_ADD_PLAY_RECORD_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val respObj = JSONObject(response!!)
                    val respData = respObj.optString("data")
                }

                override fun onRequestError(error: String?) {
                }

                override fun onRequestFinish() {
                }
            })
    }

}
