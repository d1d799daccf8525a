/*
 * Lists a user's saved chart records in pages of 20, with keyword search, pull-to-refresh,
 * load-more, opening a record and deleting one. Every load goes through loadRecordListAction,
 * which reads the shared mPage counter. Search, refresh and first load set mPage to 1, load-more
 * raises it, and a failed load-more lowers it again. The response replaces the adapter data for
 * page 1 and is appended for later pages, and the empty layout is shown when the adapter ends up
 * with no rows. Tapping a row stores its result as JSON in SPUtils before opening
 * EightTrayResultAct.
 */
package com.wt.gx.ui.home.act

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.EightTrayRecordBean
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration

import java.util.HashMap

import kotlinx.android.synthetic.main.act_eight_tray_record.*

import org.json.JSONObject

class EightTrayRecordAct : ProAct() {

    /**
     * Created in initRecyclerView, so every use below relies on initView having run first.
     */
    var mRecordAdapter: RecordAdapter? = null
    /**
     * 1-based page number sent as "page"; any later load reads whatever value the last trigger
     * left here.
     */
    var mPage = 1

    override fun initView() {
        hideToolbar()
        // Pads the title bar by the status bar height, so its content sits below the status bar
        // once the toolbar is hidden.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        iv_record_back.setOnClickListener { finish() }
        text_search.setOnClickListener {
            showLoading("")
            // Resetting to page 1 makes the success handler replace the list instead of appending
            // the search results.
            mPage = 1
            loadRecordListAction()
        }
        initSearchListener()
    }

    override fun initData() {
        showLoading("")
        mPage = 1
        loadRecordListAction()
    }

    fun initRefreshLayout() {
        smartRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                mPage = 1
                loadRecordListAction()
            }
        })
        smartRefreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                // Incremented before the request; onRequestError lowers it again if this page
                // fails.
                mPage++
                loadRecordListAction()
            }
        })
    }

    fun initRecyclerView() {
        // The four spacings are given in dp and converted to pixels by Apps.dp2px.
        val itemDecoration = LinearSpacingItemDecoration(
            Apps.dp2px(15f), Apps.dp2px(15f),
            Apps.dp2px(10f), Apps.dp2px(10f)
        )
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mRecordAdapter = RecordAdapter(recyclerView)
        recyclerView.adapter = mRecordAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mRecordAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                // The row is read at click time, so the delete dialog below keeps this position
                // until the user confirms.
                val bean = mRecordAdapter!!.data[position]
                //点击条目
                if (childView!!.id == R.id.itemLayout) {
                    // Only the record's result field is turned back into JSON and passed on; name,
                    // birthday and id are not included.
                    val result = bean.result as JsonElement
                    val eightTrayInfo = Gson().toJson(result)
                    HHLog.e("八字排盘记录>>>>>>>>>>>>>" + JsonFormat.format(eightTrayInfo))
                    // Any open result screen is closed first, and the JSON is stored under
                    // "eightTrayInfo" before onIntent. This way only one result screen exists and
                    // the value is already saved when the new one starts.
                    closeActivity(EightTrayResultAct::class.java)
                    SPUtils.put("eightTrayInfo", eightTrayInfo)
                    onIntent(EightTrayResultAct::class.java)
                } else if (childView.id == R.id.img_delete) { //删除
                    val tipsDialog = TipsDialog(getContext(), object : TipsDialog.OnClick {
                        override fun click(v: View) {
                            // Only the confirm button deletes; any other click on the dialog does
                            // nothing here.
                            if (v!!.id == R.id.tv_confirm) {
                                onDeleteAction(position)
                            }
                        }
                    })
                    tipsDialog.show()
                    tipsDialog.setTipsTitle("温馨提示")
                    tipsDialog.setTips("是否确认删除该记录？")
                    tipsDialog.setConfirmText("确定")
                    tipsDialog.setCancelText("取消")
                }
            }
        })
    }

    /**
     * 初始化搜索相关监听
     */
    private fun initSearchListener() {
        edit_keyword.setHint("请输入关键字进行搜索")
        // The cursor stays hidden until the field is tapped and is hidden again whenever the text
        // becomes empty.
        edit_keyword.isCursorVisible = false
        edit_keyword.setOnClickListener { edit_keyword.isCursorVisible = true }
        edit_keyword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                // The search icon is shown only while the field is empty; typing any character
                // hides it.
                if (getKeywords().isEmpty()) {
                    edit_keyword.isCursorVisible = false
                    img_search.visibility = View.VISIBLE
                } else {
                    img_search.visibility = View.GONE
                }
            }
        })
        edit_keyword.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Returning true for DONE consumes the action without starting a search.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return true
                }
                // SEARCH restarts at page 1 with the current keywords; other actions return false,
                // so the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showLoading("")
                    mPage = 1
                    loadRecordListAction()
                    return true
                }
                return false
            }
        })
    }

    fun getKeywords(): String {
        return edit_keyword.text.toString()
    }

    /**
     * 获取排盘历史记录
     */
    fun loadRecordListAction() {
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        map["num"] = "20" // 默认每页显示20条
        val keywords = getKeywords()
        // An empty keyword omits the parameter entirely rather than sending an empty value.
        if (keywords.isNotEmpty()) {
            map["keywords"] = keywords
        }
        onRequestAction(
            HttpUrls.EIGHT_TRAY_RECORD_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    // Only the "data" field is read; if it is missing, optString returns an empty
                    // string.
                    val dataStr = JSONObject(response).optString("data")
                    val recordList = Gson().fromJson<ArrayList<EightTrayRecordBean>>(
                        dataStr,
                        object : TypeToken<ArrayList<EightTrayRecordBean>>() {}.type
                    ) ?: ArrayList()
                    // Only an empty page stops load-more. A short page, such as 7 rows, still
                    // allows one more request, which then comes back empty and sets the
                    // no-more-data state.
                    if (recordList.size == 0) {
                        smartRefreshLayout.finishLoadMoreWithNoMoreData()
                    }
                    if (mPage == 1) {
                        mRecordAdapter!!.setData(recordList)
                    } else {
                        mRecordAdapter!!.addMoreData(recordList)
                    }
                    // The check uses the adapter's total rows rather than this page, so an empty
                    // later page keeps the rows already loaded visible.
                    if (mRecordAdapter!!.data.size == 0) {
                        mRecordAdapter!!.clear()
                        recyclerView.visibility = View.GONE
                        base_empty_layout.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        base_empty_layout.visibility = View.GONE
                    }
                }

                // Runs after success or error and stops whichever indicator (loading, refresh or
                // load-more) started this request.
                override fun onRequestFinish() {
                    hideLoading()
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
     * 删除记录
     */
    fun onDeleteAction(position: Int) {
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // The record's id is sent as "h_id", taken from the row the user tapped.
        map["h_id"] = mRecordAdapter!!.getItem(position).id.toString()
        onRequestAction(
            HttpUrls.EIGHT_TRAY_RECORD_DEL_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    JSONObject(response)
                    showToast(msg)
                    // The row is removed locally only after the server reports success, so a
                    // failed delete leaves the list unchanged.
                    mRecordAdapter!!.removeItem(position)
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String?) {}
            })
    }

    /**
     * 历史记录Adapter
     */
    class RecordAdapter(recyclerView: RecyclerView) :
        BGARecyclerViewAdapter<EightTrayRecordBean>(recyclerView, R.layout.act_eight_tray_record_item) {

        /**
         * Registers these two child ids for clicks; both are handled by the listener set in
         * initRecyclerView.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.img_delete)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: EightTrayRecordBean) {
            // A sex value of 1 selects the first label and any other value selects the second.
            helper.setText(R.id.mediumView, model.name + "（" + (if (model.sex == 1) "男" else "女") + "）")
            // The minute is not zero-padded. For example, year 1990, month 5, day 3, hour 8,
            // minute 5 shows as "1990年 5月 3日 8:5" followed by the calendar label. An islunar value
            // of 0 selects the first calendar label and anything else selects the second.
            helper.setText(
                R.id.text_birthday,
                model.year.toString() + "年 " + model.month + "月 " + model.day + "日 "
                        + model.hour + ":" + model.minute + " " + if (model.islunar == 0) "阳历" else "阴历"
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_eight_tray_record
    }

}
