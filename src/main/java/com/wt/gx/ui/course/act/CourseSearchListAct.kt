/*
 * Shows course search results for a keyword, loading them from the server 20 at a time into a list
 * with pull-to-refresh and load-more. The search box is prefilled from the intent's "keywords"
 * extra, and every request reads the box's current trimmed text rather than the extra. mPage is
 * shared state: the search action and refresh set it to 1, load-more increments it, the request
 * sends it, the success callback uses it to choose replace or append, and the error callback rolls
 * it back. Tapping a course opens its details screen, but only when the login check passes.
 */
package com.wt.gx.ui.course.act

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CourseResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.adapter.CourseAdapter
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration
import org.json.JSONObject

class CourseSearchListAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_search_course
    }

    override fun initView() {
        // Top padding is the status bar height plus 20 raw pixels, so the title bar sits below the
        // status bar; the bottom padding is 10 dp converted to pixels.
        findViewById<LinearLayout>(R.id.title_bar).setPadding(
            0,
            getStatusBarHeight() + 20,
            0,
            Apps.dp2px(10f)
        )

        hideToolbar()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }

        findViewById<MediumEditView>(R.id.et_search_words)
            .addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(s: Editable) {
                    // Uses isNotEmpty, not trim, so a box holding only spaces still hides the
                    // search icon.
                    if (s.toString().isNotEmpty()) {
                        findViewById<ImageView>(R.id.img_search).visibility = View.GONE
                    } else {
                        findViewById<ImageView>(R.id.img_search).visibility = View.VISIBLE
                    }
                }

                override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                }

            })

        // Only the IME search action starts a new search from page 1 and is consumed by returning
        // true; other actions return false so their default handling still runs.
        findViewById<MediumEditView>(R.id.et_search_words).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(findViewById(R.id.et_search_words))
                showLoading("")
                mPage = 1
                loadCourseListAction()
                true
            } else {
                false
            }
        }
    }

    override fun initData() {
        // Yields an empty string when the intent has no extras or no "keywords" entry.
        val keyWords: String = getIntentKeywords()
        findViewById<MediumEditView>(R.id.et_search_words).setText(keyWords)
        // Puts the cursor after the prefilled text.
        findViewById<MediumEditView>(R.id.et_search_words).setSelection(keyWords.length)

        showLoading("")
        mPage = 1
        loadCourseListAction()
    }

    fun initRefreshLayout() {
        // Refresh restarts at page 1, so its response replaces the list instead of appending.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener {
            mPage = 1
            loadCourseListAction()
        }
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener {
            // The page is advanced before the request; onRequestError takes it back if the load
            // fails.
            mPage++
            loadCourseListAction()
        }
    }

    fun initRecyclerView() {
        val spaceTop: Int = Apps.dp2px(15f)
        val spaceLeft: Int = Apps.dp2px(15f)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            LinearSpacingItemDecoration(
                spaceLeft,
                spaceTop,
                spaceLeft,
                spaceTop
            )
        )
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(getContext())
        // loadCourseListAction and its callback dereference mCourseAdapter with !!, so this
        // assignment must happen before any response is handled.
        mCourseAdapter = CourseAdapter(findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCourseAdapter
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // The position indexes the adapter's current data, and only clicks on itemLayout are acted
        // on; request code 8888 goes with the details screen launch.
        mCourseAdapter!!.setOnItemChildClickListener { _, view, position ->
            val courseResp: CourseResp = mCourseAdapter!!.data[position]
            when (view.id) {
                R.id.itemLayout -> {
                    if (isValidaLogin()) {
                        val bundle: Bundle = Bundle()
                        bundle.putInt("courseId", courseResp.id)
                        onIntentForResult(CourseDetailsAct::class.java, bundle, 8888)
                    }
                }
            }
        }

        findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无数据"
    }

    var mCourseAdapter: CourseAdapter? = null

    /**
     * 1-based page number sent with each request.
     */
    var mPage: Int = 1

    fun getKeywords(): String {
        // Trimmed, so a box of only spaces sends an empty keyword.
        return findViewById<MediumEditView>(R.id.et_search_words).text.toString().trim()
    }

    fun getIntentKeywords(): String {
        return intent.extras?.getString("keywords", "") ?: ""
    }

    // 课程列表
    fun loadCourseListAction() {
        // With mPage 2 and the text "math", the body holds page "2", num "20" and keywords "math".
        val requestBody: Map<String, String> = HashMap<String, String>().apply {
            this["page"] = this@CourseSearchListAct.mPage.toString()
            this["num"] = "20"
            this["keywords"] = getKeywords()
        }

        onRequestAction(
            HttpUrls.COURSE_LIST_URL,
            HttpUrls.getRequestBody(requestBody),
            object : IRequestCallback {

                override fun onRequestSuccess(msg: String?, response: String?) {
                    // A missing "data" field yields an empty string, which Gson parses to null, so
                    // the null check below turns it into an empty list.
                    val data: String = JSONObject(response).optString("data")
                    var mList: ArrayList<CourseResp>? = Gson().fromJson(
                        data,
                        object : TypeToken<ArrayList<CourseResp?>?>() {}.type
                    )
                    if (mList == null) {
                        mList = ArrayList<CourseResp>()
                    }
                    // Only a completely empty page stops load-more; a page shorter than 20 items
                    // leaves it enabled. This also applies to page 1.
                    if (mList.size == 0) {
                        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                            .finishLoadMoreWithNoMoreData()
                    }
                    if (mPage == 1) {
                        mCourseAdapter!!.setData(mList)
                    } else {
                        mCourseAdapter!!.addMoreData(mList)
                    }
                    // Tests the adapter's total data, so an empty later page keeps the earlier
                    // results visible, while an empty first page shows the empty layout.
                    if (mCourseAdapter!!.data.size == 0) {
                        mCourseAdapter!!.clear()
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                    }
                }

                // A failed load-more gives its page back, so the next load-more asks for it again.
                override fun onRequestError(response: String?) {
                    // Page 1 is never decremented, so a failed first load or refresh still starts
                    // from page 1.
                    if (mPage > 1) mPage--
                }

                override fun onRequestFinish() {
                    // Stops the loading dialog and both the refresh and load-more indicators,
                    // whichever of them started this request.
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
                }
            })
    }
}
