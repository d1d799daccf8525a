/*
 * Shows a search screen with two rows of chips: past searches kept by SearchRecordHelper and hot
 * searches fetched from the server. A search starts from the keyboard search key, a history chip
 * or a hot chip. Each path stores the keyword in the shared SEARCH_RECORD history and opens
 * CourseSearchListAct with request code 9999. When that screen returns with 9999, the history row
 * is rebuilt so the new entries show. Pull-to-refresh reloads only the hot row, and load-more
 * never fetches anything.
 */
package com.wt.gx.ui.home.act

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.config.Configs
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.act.CourseSearchListAct
import com.wt.gx.utils.helper.SearchRecordHelper
import org.json.JSONObject
import java.util.Collections

/**
 * @Description 搜索 SearchAct
 */
class SearchAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_search
    }

    override fun initView() {
        //沉浸式布局
        findViewById<LinearLayout>(R.id.title_bar).setPadding(0, getStatusBarHeight() + 20, 0, Apps.dp2px(10f))
        initRefreshLayout()
        initSearchListener()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener {
            finish()
        }
        // Clearing the stored records alone would leave the old chips on screen, so the history
        // row is rebuilt right after from the now empty list.
        findViewById<MediumTextView>(R.id.text_clear).setOnClickListener {
            SearchRecordHelper.getInstance().clearSearchRecords(Configs.BaseKey.SEARCH_RECORD)
            setRecordList()
        }
    }

    /**
     * History is read from local storage straight away, while the hot row fills in later when the
     * network request succeeds.
     */
    override fun initData() {
        setRecordList()
        onLoadHotSearchDataAction()
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshLayout() {
        //是否启用上拉加载功能
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // A pull reloads only the hot searches; the history row is left as it is.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                onLoadHotSearchDataAction()
            }
        })
        // Load-more is enabled but has no data source, so this just stops the footer animation at
        // once. After any hot request finishes, the footer is also set to no-more-data.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }

    /**
     * 获取关键词
     */
    val keywords: String
        get() {
            // Read fresh on every access and trimmed, so "  java " gives "java" and input of only
            // spaces gives an empty string.
            val keyword = findViewById<MediumEditView>(R.id.text_search_words)
            return keyword.text.toString().trim()
        }

    /**
     * 初始化搜索输入监听
     */
    private fun initSearchListener() {
        findViewById<MediumEditView>(R.id.text_search_words).hint = "请输入您要查找的内容"
        //光标不可见
        findViewById<MediumEditView>(R.id.text_search_words).setCursorVisible(false)
        // The cursor stays hidden until the field is tapped.
        findViewById<MediumEditView>(R.id.text_search_words).setOnClickListener {
            //点击后光标可见
            findViewById<MediumEditView>(R.id.text_search_words).setCursorVisible(true)
        }
        findViewById<MediumEditView>(R.id.text_search_words).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Because keywords is trimmed, text of only spaces counts as empty here. It hides the
            // cursor again and brings back the search icon.
            override fun afterTextChanged(editable: Editable) {
                if (keywords.isEmpty()) {
                    findViewById<MediumEditView>(R.id.text_search_words).setCursorVisible(false)
                    findViewById<ImageView>(R.id.img_search).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.img_search).visibility = View.GONE
                }
            }
        })
        findViewById<MediumEditView>(R.id.text_search_words).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The done action is consumed and does nothing, so it neither searches nor closes
                // anything.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH) {//搜索键
                    val search = keywords
                    // An empty keyword starts no search and adds no record, but the search action
                    // is still consumed by returning true below.
                    if (search.isNotEmpty()) {
                        val bundle = Bundle()
                        bundle.putString("keywords", search)
                        // Request code 9999 is the one onActivityResult checks to refresh the
                        // history row.
                        onIntentForResult(CourseSearchListAct::class.java, bundle, 9999)
                        //隐藏键盘
                        onHideSoftInput(view)
                        // The record is stored after the search screen is launched; the chips
                        // update only when that screen returns.
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SEARCH_RECORD, search)
                    }
                    return true
                }
                // Any other action returns false, so the system's default handling applies.
                return false
            }
        })
    }

    /**
     * Rebuilds the history row from scratch each call, showing at most ten chips with the last
     * stored entry first.
     */
    fun setRecordList() {
        val historyList = SearchRecordHelper.getInstance().getRecordList(Configs.BaseKey.SEARCH_RECORD)
        //反转list 把最新的搜索结果先显示出来
        Collections.reverse(historyList)
        findViewById<FlexboxLayout>(R.id.record_flexbox).removeAllViews()
        // Only more than ten entries takes this branch. With 15 stored, indices 0..9 after the
        // reverse show the ten last-stored entries. With exactly 10, the else branch shows all
        // ten.
        if (historyList.size > 10) {
            for (i in 0..9) {
                val title = historyList[i]
                val recordView = LayoutInflater.from(context).inflate(R.layout.item_search_record, null)
                val tvTitle = recordView.findViewById<TextView>(R.id.text_title)
                tvTitle.text = title
                findViewById<FlexboxLayout>(R.id.record_flexbox).addView(recordView)
                recordView.setOnClickListener {
                    //先记录
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SEARCH_RECORD, title)
                    val bundle = Bundle()
                    bundle.putString("keywords", title)
                    onIntentForResult(CourseSearchListAct::class.java, bundle, 9999)
                }
            }
        } else {
            // Ten or fewer entries are all shown, in reversed order.
            for (title in historyList) {
                val recordView = LayoutInflater.from(context).inflate(R.layout.item_search_record, null)
                val tvTitle = recordView.findViewById<TextView>(R.id.text_title)
                tvTitle.text = title
                findViewById<FlexboxLayout>(R.id.record_flexbox).addView(recordView)
                recordView.setOnClickListener {
                    //先记录
                    SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SEARCH_RECORD, title)
                    val bundle = Bundle()
                    bundle.putString("keywords", title)
                    onIntentForResult(CourseSearchListAct::class.java, bundle, 9999)
                }
            }
        }
    }

    /**
     * 加载热门搜索数据
     */
    private fun onLoadHotSearchDataAction() {
        showLoading("")
        onRequestAction(HttpUrls.SEARCH_HOT_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val jsonObject = JSONObject(response)
                val data = jsonObject.getString("data")
                // The anonymous TypeToken subclass keeps the generic List<BrandResp> type, which
                // Gson needs to build typed elements.
                val listType = object : TypeToken<List<BrandResp>>() {

                }.type
                val brandList = Gson().fromJson<MutableList<BrandResp>>(data, listType)
                // A JSON null for "data" makes Gson return null, and that is treated as an empty
                // list. The hot row then ends up cleared.
                val brandBeans = if (brandList == null) ArrayList() else brandList
                // Old hot chips are removed first, so a pull-to-refresh replaces the row instead
                // of adding duplicates.
                findViewById<FlexboxLayout>(R.id.hot_flexbox).removeAllViews()
                for (resp in brandBeans) {
                    val recordView = LayoutInflater.from(context).inflate(R.layout.item_search_record, null)
                    val tvTitle = recordView.findViewById<TextView>(R.id.text_title)
                    tvTitle.text = resp.hot_name
                    findViewById<FlexboxLayout>(R.id.hot_flexbox).addView(recordView)
                    recordView.setOnClickListener {
                        // A hot chip's hot_name is stored in the same history as typed searches,
                        // so it shows up in the history row after returning.
                        SearchRecordHelper.getInstance().addSearchRecord(Configs.BaseKey.SEARCH_RECORD, resp.hot_name)
                        val bundle = Bundle()
                        bundle.putString("keywords", resp.hot_name)
                        onIntentForResult(CourseSearchListAct::class.java, bundle, 9999)
                    }
                }
            }

            // This stops the loading dialog and the refresh header, and sets the load-more footer
            // to no more data.
            override fun onRequestFinish() {
                hideLoading()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
            }

            // Errors are ignored, and only the success path changes the hot row, so a failed
            // request leaves the previous hot chips in place.
            override fun onRequestError(response: String?) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code with request 9999 triggers the rebuild, since the history was already
        // written before the search screen opened.
        if (requestCode == 9999)
            setRecordList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled here so no callback runs into this destroyed screen's
        // views.
        onCancelRequest()
    }
}
