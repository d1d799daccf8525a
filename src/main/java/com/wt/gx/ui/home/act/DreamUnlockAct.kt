/*
 * Activity that searches dream entries by keyword and shows paged results in a list under a
 * collapsing header. The submit button, the keyboard search action, pull-to-refresh and load-more
 * all end in onLoadDataAction, which posts the keywords and page number. Its success callback
 * parses data.total and data.list into BrandResp items and passes them to setExplainList. mPage is
 * the shared state: callers set it before a request, setExplainList reads it to replace or append,
 * and a failed load-more undoes it. An AppBarLayout offset listener switches the toolbar icon,
 * title colour and header margin between the expanded and collapsed looks.
 */
package com.wt.gx.ui.home.act

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.home.adapter.DreamUnlockAdapter
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration
import kotlinx.android.synthetic.main.act_dream_unlock.*
import org.json.JSONObject

/**
 * 梦境解锁
 */
class DreamUnlockAct : ProAct() {

    /**
     * One-based page number sent with each request; page 1 replaces the list and any later page
     * appends to it.
     */
    var mPage = 1
    var mAdapter: DreamUnlockAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_dream_unlock
    }

    override fun initData() {

    }

    override fun initView() {
        hideToolbar()
        // The toolbar is hidden, so the title bar is padded down by the status bar height to keep
        // its content below the status bar.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initCollapsingToolbarLayout()
        initRecyclerView()
    }

    override fun initListener() {
        initSearchListener()
        img_back.setOnClickListener {
            finish()
        }

        text_submit.setOnClickListener {
            // keywords is trimmed, so input made only of spaces also gets this toast.
            if (keywords.isEmpty()) {
                showToast("请输入梦境关键词")
                return@setOnClickListener
            }

            onHideSoftInput(et_search_words)
            showLoading("")
            // A new search starts from page 1 so setExplainList replaces the old results instead
            // of appending.
            mPage = 1
            onLoadDataAction()
        }
    }

    private fun initRefreshLayout() {
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            onLoadDataAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // The page advances before the request, so the returned items are appended because
            // mPage is no longer 1.
            mPage++
            onLoadDataAction()
        }
    }

    private fun initCollapsingToolbarLayout() {
        // A zero scrim duration makes the white collapsed background appear and disappear
        // instantly rather than fading.
        collapsing_toolbar.scrimAnimationDuration = 0
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (verticalOffset == 0) {
                collapsing_toolbar.contentScrim = null
                //处于展开状态
                setToolBarOpenStatus()

            } else {
                val absVerticalOffset = Math.abs(verticalOffset)
                // totalScrollRange is the largest offset possible; with a range of 300, an offset
                // of -300 counts as collapsed, while -150 still gets the expanded look.
                if (absVerticalOffset >= appBarLayout.totalScrollRange) {
                    //处于关闭状态
                    collapsing_toolbar.setContentScrimColor(Color.parseColor("#ffffff"))
                    setToolBarCloseStatus()
                } else {
                    //处于展开状态
                    collapsing_toolbar.contentScrim = null
                    setToolBarOpenStatus()
                }
            }
        })
    }

    fun initRecyclerView() {
        base_empty_text.text = "暂无数据"

        val decoration = LinearSpacingItemDecoration(Apps.dp2px(15f), Apps.dp2px(15f), Apps.dp2px(10f), Apps.dp2px(10f))
        recyclerView.addItemDecoration(decoration)
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = DreamUnlockAdapter(recyclerView)
        recyclerView.adapter = mAdapter!!.getHeaderAndFooterAdapter()
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(BGAOnItemChildClickListener { parent, childView, position ->
            val resp = mAdapter!!.getData()[position]
            when (childView.getId()) {
            }
        })

        //头部
        val headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_dream_header, null)
        // The header is inflated without a parent, so its width and height must be set here before
        // it is added.
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        headerView.layoutParams = lp
        mAdapter!!.addHeaderView(headerView)
    }

    /**
     * Read fresh from the edit text on every access, so validation, the icon toggle and the
     * request all see the current trimmed text.
     */
    val keywords: String
        get() = et_search_words.getText().toString().trim()

    private fun initSearchListener() {
        et_search_words.hint = "请输入您要查找的内容"
        et_search_words.isCursorVisible = false
        et_search_words.setOnClickListener { et_search_words.isCursorVisible = true }
        et_search_words.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {
                // With no text the cursor is hidden again and the search icon reappears; typing
                // hides the icon.
                if (keywords.isEmpty()) {
                    et_search_words.isCursorVisible = false
                    img_search.visibility = View.VISIBLE
                } else {
                    img_search.visibility = View.GONE
                }
            }
        })
        /**
         * 编辑框的回车事件
         */
        et_search_words.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The Done action is consumed without starting a search.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true
                }
                // The Search action runs the same path as the submit button, but only with
                // non-empty keywords; it is consumed either way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!keywords.isEmpty()) {
                        text_submit.callOnClick()
                    }
                    return true
                }
                return false
            }
        })
    }

    /**
     * 设置状态栏为展开状态
     */
    fun setToolBarOpenStatus() {
        img_back.setImageResource(R.mipmap.pic_back_white)
        text_title_bar.setTextColor(ContextCompat.getColor(getContext()!!, R.color.white))
        var lp = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT)
        // The expanded state pulls key_layout up by 40 pixels; setToolBarCloseStatus puts the
        // margin back to zero.
        lp.setMargins(0, -40, 0, 0)
        key_layout.setLayoutParams(lp)
    }

    /**
     * 设置状态栏为收起状态
     */
    fun setToolBarCloseStatus() {
        img_back.setImageResource(R.mipmap.base_title_back)
        text_title_bar.setTextColor(ContextCompat.getColor(getContext()!!, R.color.black))

        val lp2 = AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT)
        lp2.setMargins(0, 0, 0, 0)
        key_layout.setLayoutParams(lp2)
    }

    public fun setExplainList(total: Int, resultList: List<BrandResp>) {
        // A total of zero clears the adapter and shows the empty layout instead of the list.
        if (total == 0) {
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
            mAdapter!!.clear()
        } else {
            recyclerView.visibility = View.VISIBLE
            base_empty_layout.visibility = View.GONE
            if (mPage == 1) {
                mAdapter!!.setData(resultList)
            } else {
                mAdapter!!.addMoreData(resultList)
            }
        }

        // The no-more-data flag is cleared first so an earlier exhausted search does not block
        // load-more for a new one. It is set again once the list holds all items: with a total of
        // 25 delivered as 10, 10 and 5, the size reaches 25 after the third load. With a total of
        // 0 the cleared list also matches.
        smartRefreshLayout.resetNoMoreData()
        if (mAdapter!!.getData().size == total) {
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
    }

    /**
     * 网络请求
     */
    private fun onLoadDataAction() {
        // Both parameters are sent as strings, the page number included.
        val map: MutableMap<String, String> = HashMap()
        map["keywords"] = keywords
        map["page"] = mPage.toString()

        onRequestAction(HttpUrls.DREAM_UNLOCK_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {

            override fun onRequestSuccess(msg: String, response: String) {
                // total and list are read from the data object. If Gson returns null for the list,
                // an empty list is used so setExplainList always gets a list.
                val data = JSONObject(response).optJSONObject("data")
                val total = data.optInt("total")
                val resultList: MutableList<BrandResp> = Gson()
                        .fromJson(data.optString("list"), object : TypeToken<List<BrandResp>>() {}.type)
                        ?: mutableListOf()
                setExplainList(total, resultList)
            }

            // Ends the loading dialog and both the refresh and load-more indicators, whichever of
            // them started this request.
            override fun onRequestFinish() {
                hideLoading()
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
