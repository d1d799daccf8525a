/*
 * Shows a course's catalog as chapters with child lessons, and decides what a tap on a lesson
 * does. The course id comes from the launching intent. loadCourseCatalogListAction posts it with
 * the user's credentials, parses the reply into CourseCatalogResp items and hands them, with the
 * bought flag, to setCatalogList, which fills CourseCatalogAdapter. A lesson tap reads that bought
 * flag back from the adapter: audio lessons fill the shared MusicManager playlist and open
 * MusicPlayActNew, video lessons open CourseDetailsAct, and locked lessons prompt a purchase.
 * MusicManager's current catalog id is shared state, read when marking the playing row and reset
 * before a new audio lesson starts.
 */
package com.wt.gx.ui.course.music

import android.graphics.Color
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
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.course.act.CourseOrderConfirmAct
import com.wt.gx.ui.course.adapter.CourseCatalogAdapter
import com.wt.gx.utils.dialog.TipsDialog

import org.json.JSONObject

class MusicListAct : ProAct() {

    /**
     * Created in initRecyclerView. Every later use unwraps it with !!, so the refresh, data and
     * click paths rely on that having run first. It also carries the bought flag that the click
     * handler reads.
     */
    var mAdapter: CourseCatalogAdapter? = null

    override fun getLayoutId() = R.layout.include_recyclerview_list

    override fun initView() {
        setTitle("播放列表")
        initRefreshView()
        initRecyclerView()
        // Text for the shared empty layout, which setCatalogList shows when the catalog comes back
        // empty.
        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无内容"
    }

    override fun initData() {

        // getCourseId returns -1 when the intent carries no extras at all.
        if (getCourseId() == -1) {
            showToast("课程id有误！")
            finish()
        }

        // Hidden again in the catalog request's onRequestFinish.
        showLoading("")
        loadCourseCatalogListAction()
    }

    override fun initListener() {
    }

    private fun initRefreshView() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setBackgroundColor(Color.parseColor("#ffffff"))
        // Load-more is enabled here, but setCatalogList marks it as having no more data after each
        // load, because the whole catalog arrives in one reply.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Pull-to-refresh sends the same catalog request again; onRequestFinish ends the refresh
        // animation.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            //刷新
            loadCourseCatalogListAction()
        }
    }


    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(getContext())
        mAdapter = CourseCatalogAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                val catalog = mAdapter!!.data[position]
                when (childView!!.id) {
                }
            }
        })

        // Taps on a lesson inside a chapter arrive here with both the chapter and the lesson; only
        // the itemLayout view id is handled.
        mAdapter!!.setOnCatalogItemClickListener(object : CourseCatalogAdapter.ICatalogItemClickListener{
            override fun onItemClickListener(view: View, catalog: CourseCatalogResp, catalogChild: CourseCatalogResp.CatalogChildResp){
                when(view.id) {
                    R.id.itemLayout-> {
                        // Full access applies when the adapter's bought flag from the last catalog
                        // load is set or the user type is 2; otherwise only lessons with try_see
                        // == 1 open.
                        if (mAdapter!!.isBuy || getUserType() == 2) {
                            //已购买  -直接播放
                            if (catalogChild.course_type == 2) {
                                //音频
                                val musicManager = MusicManager.getInstance()
                                // The audio playlist holds every lesson of every chapter in list
                                // order, so it spans chapter boundaries.
                                val childList = mutableListOf<CourseCatalogResp.CatalogChildResp>()
                                mAdapter!!.data.forEach {  cat->
                                    childList.addAll(cat.childList)
                                }
                                musicManager.setCourseMusicList(childList)
                                // If this lesson is already the playing one, the player opens on
                                // it without touching MusicManager's current ids.
                                if (catalogChild.isPlaying()) {
                                    val bundle = Bundle()
                                    bundle.putInt("catalogId", catalogChild.id)
                                    onIntentForResult(MusicPlayActNew::class.java, bundle,8888)
                                } else {
                                    // Clearing the current catalog id and setting the course id
                                    // before the player opens marks the start of a new lesson.
                                    // Request code 8888 is used for every player launch in this
                                    // screen.
                                    MusicManager.getInstance().mCurtCatalogId = -1
                                    MusicManager.getInstance().mCurtCourseId = getCourseId()
                                    val bundle = Bundle()
                                    bundle.putInt("catalogId", catalogChild.id)
                                    onIntentForResult(MusicPlayActNew::class.java, bundle,8888)
                                }
                            } else {
                                // Video lessons never reach the row update or the play record
                                // below, because both of these branches return.
                                if (catalogChild.isPlaying()) {
                                    showToast("此视频正在播放中~")
                                    return //不做操作
                                } else {
                                    val musicHelper = MusicManager.getInstance().getMusicHelper()
                                    // -1 means MusicManager has no current lesson, so there is
                                    // nothing to pause.
                                    if (MusicManager.getInstance().mCurtCatalogId != -1) {
                                        //停掉之前的播放
                                        musicHelper.onPauseMusic()
                                    }
                                    // Video opens the course details page by course id, not by
                                    // lesson id.
                                    onIntent(CourseDetailsAct::class.java, Bundle().apply { putInt("courseId", getCourseId()) }); return
                                }
                            }
                            //更新视图
                            mAdapter!!.data.forEach { catg->
                                catg.childList.forEach { cal->
                                    if(cal.id == catalogChild.id){
                                        // Only the tapped lesson ends up playing. For example,
                                        // with chapter A holding lessons 1 and 2 and chapter B
                                        // holding lesson 3, tapping 3 sets 3 to true and 1 and 2
                                        // to false.
                                        cal.setPlaying(true)
                                    }else{
                                        cal.setPlaying(false)
                                    }
                                }
                            }

                            // A full rebind, since any row in any chapter may have changed its
                            // playing state.
                            mAdapter!!.notifyDataSetChanged()
                            // A record is sent on every audio tap that gets this far, whether the
                            // user bought the course or is on a trial; video opens the course.
                            addPlayRecordAction(catalogChild.id)
                        } else {
                            //可试看，并且未购买
                            if (catalogChild.try_see == 1) {
                                // The trial path mirrors the bought path, with the audio playlist
                                // narrowed to trial lessons.
                                if (catalogChild.course_type == 2) {
                                    //音频
                                    val musicManager = MusicManager.getInstance()
                                    val childList = mutableListOf<CourseCatalogResp.CatalogChildResp>()
                                    mAdapter!!.data.forEach { catg->
                                        catg.childList.forEach { md->
                                            if(md.try_see == 1)
                                                // Only trial lessons go into the playlist, so the
                                                // player queue holds no locked lessons. For example,
                                                // lessons 1 (try_see 1), 2 (try_see 0) and 3
                                                // (try_see 1) give a playlist of 1 and 3.
                                                childList.add(md)
                                        }
                                    }

                                    musicManager.setCourseMusicList(childList)
                                    if (catalogChild.isPlaying()) {
                                        val bundle = Bundle()
                                        bundle.putInt("catalogId", catalogChild.id)
                                        onIntentForResult(MusicPlayActNew::class.java, bundle,8888)
                                    } else {
                                        MusicManager.getInstance().mCurtCatalogId = -1
                                        MusicManager.getInstance().mCurtCourseId = getCourseId()
                                        val bundle = Bundle()
                                        bundle.putInt("catalogId", catalogChild.id)
                                        onIntentForResult(MusicPlayActNew::class.java, bundle,8888)
                                    }
                                } else {
                                    if (catalogChild.isPlaying()) {
                                        showToast("此视频正在播放中~")
                                        return //不做操作
                                    } else {
                                        val musicHelper = MusicManager.getInstance().getMusicHelper()
                                        if (MusicManager.getInstance().mCurtCatalogId != -1) {
                                            //停掉之前的播放
                                            musicHelper.onPauseMusic()
                                        }
                                        onIntent(CourseDetailsAct::class.java, Bundle().apply { putInt("courseId", getCourseId()) }); return
                                    }
                                }
                                //更新视图
                                mAdapter!!.data.forEach { catg->
                                    catg.childList.forEach { cal->
                                        if(cal.id == catalogChild.id){
                                            cal.setPlaying(true)
                                        }else{
                                            cal.setPlaying(false)
                                        }
                                    }
                                }
                                mAdapter!!.notifyDataSetChanged()
                                // The same play record as the bought path, reached only for audio.
                                addPlayRecordAction(catalogChild.id)
                            } else {

                                // Shown when the course is not bought and the item has try_see !=
                                // 1. Confirm opens the course's order page.
                                val tipsDialog = TipsDialog(
                                    getContext(),
                                    TipsDialog.OnClick { v ->
                                        if (v!!.id == com.wt.gx.R.id.tv_confirm) {
                                            //去购买
                                            onIntent(CourseOrderConfirmAct::class.java, Bundle().apply { putInt("courseId", getCourseId()) })
                                        }
                                    })
                                // show() is called before the setters, so the confirm text, title
                                // and message are applied to a dialog that is already on screen.
                                tipsDialog.show()
                                tipsDialog.setConfirmText("去购买")
                                tipsDialog.setTipsTitle("温馨提示")
                                tipsDialog.setTips("请先购买课程！")
                            }
                        }
                    }
                }
            }
        })
    }
    /**
     * Reads courseId from the launch extras. It returns -1 only when there are no extras; if
     * extras exist without the key, Bundle.getInt gives 0.
     */
    fun getCourseId() : Int{
        intent.extras?.let {
            return it.getInt("courseId")
        }
        return -1
    }

    /***
     * 展示列表
     */
    fun setCatalogList(  isBuy:Boolean,  catalogList: List<CourseCatalogResp>) {

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()

        // Re-marks the lesson that MusicManager reports as current, so after a refresh the row
        // playing in the player is still highlighted. Rows are only set to true here, never
        // cleared.
        val curtId  = MusicManager.getInstance().mCurtCatalogId;
        if (curtId != -1) {
            catalogList.forEach{
                it.childList.forEach { md->
                    if (md.id == curtId) {
                        md.isPlaying = true
                    }
                }
            }
        }
        // The bought flag is set before the data, so rows bound from the new data already see the
        // current purchase state.
        mAdapter!!.isBuy=isBuy
        mAdapter!!.data=(catalogList)
        // An empty list hides the RecyclerView and shows the empty layout; a non-empty list does
        // the reverse.
        if (mAdapter!!.data.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility= View.GONE
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility=View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.recyclerView).visibility=View.VISIBLE
            findViewById<LinearLayout>(R.id.base_empty_layout).visibility=View.GONE
        }
    }

    //获取学习的内容列表
    fun loadCourseCatalogListAction() {

        // All parameters are sent as strings; course_id is "-1" when the intent had no extras.
        val maps = HashMap<String,String>()
        maps["uid"] = getUId().toString()
        maps["token"] = getToken()
        maps["course_id"] = getCourseId().toString()

        onRequestAction(HttpUrls.COURSE_CATALOG_LIST_URL,HttpUrls.getRequestBody(maps),object:IRequestCallback{
            override fun onRequestSuccess(msg: String?, response: String?) {
                val json = JSONObject(response!!)
                //1 已购，0 未购买
                val isBuy = json.optInt("is_buy") == 1
                // The data field is read as a raw string and parsed with Gson into chapters. If
                // parsing yields null, the list falls back to empty, which shows the empty layout.
                val data = json.optString("data")
                val lists = Gson().fromJson<List<CourseCatalogResp>?>(
                    data,
                    object : TypeToken<ArrayList<CourseCatalogResp>>() {
                    }.type
                ) ?: mutableListOf()
                //展示列表
                //更新 视图
                setCatalogList(isBuy, lists)
            }

            // Errors change nothing on screen; the previous list stays as it was.
            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
                // Hides the loading shown in initData and stops the animation started by
                // pull-to-refresh.
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
            }

        })
    }

    //添加播放记录
    fun addPlayRecordAction(mlId:Int ){
        val maps = HashMap<String,String>()
        maps["uid"] = getUId().toString()
        maps["token"] = getToken()
        maps["course_id"] = getCourseId().toString()
        // ml_id is the tapped lesson's id, so the record is keyed by user, course and lesson.
        maps["ml_id"] = mlId.toString()

        onRequestAction(HttpUrls.COURSE_ADD_PLAY_RECORD_URL,HttpUrls.getRequestBody(maps),object:IRequestCallback{
            override fun onRequestSuccess(msg: String?, response: String?) {
                val json = JSONObject(response!!)
                val data = json.optString("data")
            }

            override fun onRequestError(response: String?) {
            }

            override fun onRequestFinish() {
            }

        })
    }
}
