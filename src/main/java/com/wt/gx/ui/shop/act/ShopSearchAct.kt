/*
 * Searches shops and shows them in a two-column grid, loading them from the shop list endpoint
 * twenty per page. The keyword in the edit box and the page counter mPage both feed
 * loadShopListAction. Its callback replaces the adapter's rows for page 1 and appends them for
 * later pages, then switches between the list and the empty layout. Search, cancel and
 * pull-to-refresh reset mPage to 1, load-more raises it, and a failed request lowers it again.
 */
package com.wt.gx.ui.shop.act

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ShopResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.ShopAdapter
import com.wt.gx.utils.recyclerview.GridSpacingItemDecoration

import kotlinx.android.synthetic.main.act_shop_search.*

import org.json.JSONObject

// 店铺搜索
class ShopSearchAct : ProAct() {

    var mShopAdapter: ShopAdapter? = null
    /**
     * The page number starts at 1. Any action that starts a new result set must reset it to 1
     * before loading, or the response is appended to the old rows.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_shop_search
    }

    override fun initView() {
        hideToolbar()
        // The toolbar is hidden, so the custom title bar gets top padding equal to the status bar
        // height to stay below it.
        titleBar_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
        iv_shop_back.setOnClickListener {
            finish()
        }

        text_cancel.setOnClickListener {
            // With no keyword, cancel acts as back. Otherwise it clears the box and reloads page
            // 1, and the request then leaves out the keywords field.
            if (getSearchKeyWord().isEmpty()) {
                iv_shop_back.callOnClick()
                return@setOnClickListener
            }

            onHideSoftInput(edit_keyword)
            edit_keyword.setText("")
            mPage = 1
            showLoading("")
            loadShopListAction()
        }

        edit_keyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This uses the raw text, so spaces alone also hide the search icon, even though
                // getSearchKeyWord treats them as empty.
                if (s.toString().isNotEmpty()) {
                    img_search.visibility = View.GONE
                } else {
                    img_search.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        edit_keyword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onHideSoftInput(edit_keyword)
                mPage = 1
                showLoading("")
                loadShopListAction()
                true
            } else false
        }
    }

    override fun initData() {
        showLoading("")
        loadShopListAction()
    }

    fun initRefreshLayout() {
        refreshLayout.setOnRefreshListener {
            mPage = 1
            loadShopListAction()
        }
        refreshLayout.setOnLoadMoreListener {
            // The page is raised before the request is sent, and onRequestError lowers it again if
            // the request fails.
            mPage++
            loadShopListAction()
        }
    }

    fun initRecyclerView() {
        recyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                2, 5, true
            )
        )
        recyclerView.layoutManager = GridLayoutManager(getContext(), 2)
        mShopAdapter = ShopAdapter(recyclerView)
        recyclerView.adapter = mShopAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mShopAdapter!!.setOnItemChildClickListener { _, view, position ->
            val item = mShopAdapter!!.data[position]

            when (view.id) {

                R.id.itemLayout -> {
                    // Opening a shop's details needs a valid login; the shop id is passed under
                    // the key "pId".
                    if (!isValidaLogin()) return@setOnItemChildClickListener
                    val bundle = Bundle()
                    bundle.putInt("pId", item.id)
                    onIntent(
                        ShopDetailsAct::class.java, bundle
                    )
                }
            }
        }
    }

    fun getSearchKeyWord(): String {
        // The text is trimmed, so a keyword of only whitespace counts as no keyword.
        return edit_keyword.text.toString().trim()
    }

    /**
     *  加载店铺数据
     */
    fun loadShopListAction() {
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        map["num"] = "20"
        // The keyword is captured when the request is built, so the adapter's mKeyword matches the
        // returned results even if the user keeps typing.
        val keyword = getSearchKeyWord()
        if (keyword.isNotEmpty()) map["keywords"] = keyword

        onRequestAction(HttpUrls.SHOP_LIST_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String) {
                    val data = JSONObject(response).optJSONObject("data")
                    var list = Gson().fromJson<List<ShopResp>>(
                        data.optString("list"),
                        object : TypeToken<ArrayList<ShopResp>>() {}.type
                    )
                    // Gson returns null for an empty string, which is what optString gives when
                    // "list" is missing.
                    if (list == null) list = ArrayList()

                    // An empty page stops further load-more, for example when page 3 returns 0
                    // shops.
                    if (list.size == 0) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    }

                    mShopAdapter!!.mKeyword = keyword

                    if (mPage == 1) {
                        mShopAdapter!!.setData(list)
                    } else {
                        mShopAdapter!!.addMoreData(list)
                    }

                    // This checks the adapter's total rather than this page, so an empty later
                    // page keeps earlier rows visible.
                    if (mShopAdapter!!.data.size == 0) {
                        mShopAdapter!!.clear()
                        recyclerView.visibility = View.GONE
                        base_empty_layout.visibility = View.VISIBLE
                    } else {
                        recyclerView.visibility = View.VISIBLE
                        base_empty_layout.visibility = View.GONE
                    }
                }

                // A failed load-more gives its page back, so the next load-more asks for it again.
                override fun onRequestError(response: String?) {
                    if (mPage > 1) mPage--
                }

                override fun onRequestFinish() {
                    // Both refresh and load-more are finished here, whichever one started the
                    // request.
                    hideLoading()
                    refreshLayout.finishRefresh()
                    refreshLayout.finishLoadMore()
                }
            })
    }
}
