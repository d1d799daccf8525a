/*
 * Shows the user's play history as a paged list of date groups, each holding an inner list of
 * courses, and lets the user delete one entry or clear them all. The first load, pull-to-refresh
 * and load-more set mPage and call loadDataListAction, which posts uid, token, page and a page
 * size of 20, parses "data" into PlayRecordResp objects and passes them to setPlayRecordList. On
 * page 1 that list replaces the adapter data or shows the empty layout; later pages are appended.
 * BrandAdapter draws each group with a nested CourseAdapter, whose rows open course details or
 * confirm a delete through delFootmarkAction, which reloads from page 1 on success.
 */
package com.wt.gx.ui.home.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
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
import com.valtavia.library.utils.music.MusicManager
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.PlayRecordResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

/**
 * 播放历史
 */
class PlayRecordListAct : ProAct() {

    /**
     * Created in initRecyclerView during initView; later code dereferences it with !!, so it must
     * exist before any response arrives.
     */
    var mAdapter: BrandAdapter? = null
    /**
     * 1-based page number sent as "page". It is reset to 1 on the first load, on refresh, on
     * return from details and after a delete, and raised by load-more. setPlayRecordList reads it
     * to choose between replacing and appending.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("学习历史")
        setRightTextView("清空")
        setRightTextColor(Color.parseColor("#666666"))
        initRefreshView()
        initRecyclerView()
        findViewById<MediumTextView>(R.id.base_empty_text).setText("暂无内容")
    }

    override fun initListener() {
        // The right toolbar text set in initView ("清空") opens the clear-all confirmation.
        toolbarRightText.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onClearAction()
            }
        })
    }

    override fun initData() {
        // The spinner shown here is hidden in onRequestFinish of loadDataListAction.
        showLoading("")
        mPage = 1
        loadDataListAction()
    }

    private fun initRefreshView(){
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                mPage = 1
                loadDataListAction()
            }
        })

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                // The page is advanced before the request is sent, and onRequestError rolls it
                // back.
                mPage ++
                loadDataListAction()
            }
        })
    }

    private fun initRecyclerView(){
        findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(getContext()))
        mAdapter = BrandAdapter(findViewById<RecyclerView>(R.id.recyclerView), this)
        findViewById<RecyclerView>(R.id.recyclerView).setAdapter(mAdapter)
        findViewById<RecyclerView>(R.id.recyclerView).setItemAnimator(DefaultItemAnimator())
        mAdapter!!.setOnItemChildClickListener(object :BGAOnItemChildClickListener{
            override fun onItemChildClick(parent: ViewGroup?, view: View?, position: Int) {
                val data = mAdapter!!.data[position]
            }
        })
    }

    /**
     * 点击清空
     */
    fun onClearAction() {
        val mTipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
            override fun click(view: View) {
                when (view.getId()) {
                    R.id.tv_confirm -> {
                        // Type 2 clears everything; the -1 id is never sent because
                        // delFootmarkAction adds play_id only for type 1.
                        delFootmarkAction(2, -1)
                    }
                }
            }
        })
        mTipsDialog.show()
        mTipsDialog.setTips("确定要清空所有的播放记录吗？")
        mTipsDialog.setConfirmText("删除")
    }

    fun setPlayRecordList(list:List<PlayRecordResp?>){
        // Any empty page, including the first, tells the refresh layout there is nothing more to
        // load.
        if (list.size == 0){
            findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1){
            if (list.size == 0) {
                hideRightView()
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }else{
                if (list.size > 0){
                    // Only the first group's courses are scanned. The first one whose ml_id equals
                    // the player's current catalog id is flagged as playing, and the scan stops.
                    // For example, with current id 7 and ml_ids [3, 7, 7], only the second entry
                    // is flagged.
                    val mCurtCatalogId: Int = MusicManager.getInstance().mCurtCatalogId
                    for (dto in list[0]!!.son_list) {
                        if (mCurtCatalogId == dto!!.ml_id) {
                           dto.isPlaying = true
                            break
                        }
                    }
                }
                showRightView()
                findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                // The cast needs a mutable list; loadDataListAction always passes an ArrayList.
                mAdapter!!.data = list as MutableList<PlayRecordResp>
            }
        }else{
            // Appended pages are added as they arrive, without the playing check.
            mAdapter!!.addMoreData(list as MutableList<PlayRecordResp>?)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9999 is the request code used when opening course details from a row, so returning from
        // there reloads the list from the first page.
        if (requestCode == 9999){
            mPage = 1
            loadDataListAction()
        }
    }

    fun loadDataListAction(){
        val params = mutableMapOf<String, String>()
        params.put("uid",getUId().toString())
        params.put("token",getToken())
        params.put("page",mPage.toString())
        params.put("num","20")

        onRequestAction(HttpUrls.PLAY_LIST_URL,HttpUrls.getRequestBody(params),object :IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                // If "data" is missing, optString yields an empty string, Gson then returns null,
                // and the fallback turns it into an empty list, so the page is treated as empty.
                val data = JSONObject(response).optString("data")

                val list = Gson().fromJson<ArrayList<PlayRecordResp>?>(
                    data,
                    object : TypeToken<List<PlayRecordResp>>() {}.type
                ) ?: arrayListOf<PlayRecordResp>()

                setPlayRecordList(list)
            }

            override fun onRequestFinish() {
                hideLoading()
                // Both are finished whichever gesture started the request, so neither indicator
                // stays spinning.
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }
        })
    }

    fun delFootmarkAction(type:Int,id:Int){
        showLoading("")
        val params = mutableMapOf<String, String>()
        params.put("uid",getUId().toString())
        params.put("token",getToken())
        params.put("type",type.toString())
        // play_id identifies the single record to delete and is sent only for type 1.
        if (type == 1){
            params.put("play_id",id.toString())
        }
        onRequestAction(HttpUrls.COURSE_DEL_PLAY_RECORD_URL,HttpUrls.getRequestBody(params),object :IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                showLoading("")
                // A fresh first-page load shows the list after the delete. When nothing is left,
                // setPlayRecordList shows the empty layout and hides the clear button.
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

    /**
     * Renders one row per date group. The cast in init requires the passed activity to be a
     * PlayRecordListAct, otherwise it throws ClassCastException.
     */
    class BrandAdapter(recyclerView: RecyclerView?, act : ProAct) : BGARecyclerViewAdapter<PlayRecordResp>(recyclerView, R.layout.item_footmark_brand) {

        var mCurtAct : PlayRecordListAct

        init {
            mCurtAct = act as PlayRecordListAct
        }

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: PlayRecordResp
        ) {
            val tvDate = helper.getTextView(R.id.tv_date)
            tvDate.text = model.create_time

            val recyclerView = helper.getView(R.id.recyclerView) as RecyclerView
            val son_list = model!!.son_list
            val size = son_list.size
            // A group with exactly one course whose title is empty hides both its date and its
            // inner list. For example, son_list [{title: ""}] collapses the row, while [{title:
            // ""}, {title: "A"}] shows it.
            if (size == 1 && son_list[0].title.isEmpty()){
                recyclerView.visibility = View.GONE
                tvDate.visibility = View.GONE
            }else{
                recyclerView.visibility = View.VISIBLE
                tvDate.visibility = View.VISIBLE
            }

            // Recycled rows keep their decorations, so spacing is added only on the first bind.
            // Without this check, each rebind would stack more padding: 15dp on both horizontal
            // sides and 10dp vertically.
            if (recyclerView.itemDecorationCount == 0) {
                val itemHorizontalSpace: Int = Apps.dp2px(15f)
                val itemVerticalSpace: Int = Apps.dp2px(10f)
                recyclerView.addItemDecoration(
                    LinearSpacingItemDecoration(
                        itemHorizontalSpace,
                        itemHorizontalSpace,
                        0,
                        itemVerticalSpace
                    )
                )
            }

            // A new CourseAdapter is built on every bind, so the click listener below always
            // refers to this group's items.
            recyclerView.setLayoutManager(LinearLayoutManager(mContext))
            val itemAdapter = CourseAdapter(recyclerView)
            recyclerView.setAdapter(itemAdapter)
            recyclerView.setItemAnimator(DefaultItemAnimator())

            itemAdapter.setOnItemChildClickListener(object :BGAOnItemChildClickListener{
                override fun onItemChildClick(parent: ViewGroup?, view: View?, position: Int) {
                    val item = itemAdapter.data[position]
                    // Opening details with request code 9999 makes onActivityResult reload the
                    // list when the user comes back.
                    if (view!!.id == R.id.itemLayout) {
                        val bundle = Bundle()
                        bundle.putInt("courseId",item.course_id)
                        mCurtAct.onIntentForResult(CourseDetailsAct::class.java,bundle,9999)
                    } else if (view!!.id == R.id.img_del) {
                        val tipsDialog = TipsDialog(
                            mContext,
                            object : TipsDialog.OnClick {
                                override fun click(view: View) {
                                    when (view.id) {
                                        // Type 1 with the record's id deletes just this entry,
                                        // after which the list reloads from page 1.
                                        R.id.tv_confirm -> mCurtAct.delFootmarkAction(1,item.id)
                                    }
                                }
                            })
                        tipsDialog.show()
                        tipsDialog.setTips("确定要删除该条记录吗？")
                    }
                }
            })

            // Items are set after the listener, so clicks are live as soon as rows appear.
            itemAdapter.data = model.son_list
        }
    }

    /**
     * Renders the courses inside one group. Taps on the row body and on the delete icon are
     * handled by the listener attached in BrandAdapter.fillData.
     */
    class CourseAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<PlayRecordResp.SonListDTO>(recyclerView, R.layout.item_course_play_record) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.img_del)
        }

        override fun fillData(
            helper: BGAViewHolderHelper,
            position: Int,
            model: PlayRecordResp.SonListDTO
        ) {
            val img = model.icon
            ImageUtil.getInstance().loadImage(mContext,helper.getImageView(R.id.image),img)

            val tvTitle = helper.getTextView(R.id.tv_title)
            val title = model.title
            if (model.isPlaying) {

                tvTitle.setTextColor(Color.parseColor("#C43939"))

                //调整播放icon和文字之间距离
                var  s = "      "+title
                // The six leading spaces are padding that the span below replaces with the playing
                // icon. The span's end index 6 must match that padding. For example, "Intro"
                // becomes an 11-character string whose characters 0 to 5 are drawn as the icon.
                val spannableString = SpannableString(s)
                val drawable = mContext.resources.getDrawable(R.mipmap.pic_video_playing_icon)
                // Without bounds the drawable has zero size and the ImageSpan draws nothing.
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                spannableString.setSpan(
                    ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    0,
                    6,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                tvTitle.text = spannableString

            } else {
                // The color and plain text are reset here because rows are recycled, and an
                // earlier bind may have left the red color and the icon span.
                tvTitle.setTextColor(Color.parseColor("#050505"))
                tvTitle.text = title
            }
            helper.setText(R.id.tv_time,model.file_time)
        }
    }
}
