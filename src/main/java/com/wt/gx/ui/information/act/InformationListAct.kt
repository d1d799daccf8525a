/*
 * Shows information items in pages under a row of category tabs. initData fetches the brand list,
 * and setTabDataList then puts a locally built tab first, adds one tab per entry in the same
 * order, selects the first and loads page 1. Tab selection, pull-to-refresh and load-more all set
 * mPage and call loadInformationListAction, which reads mSelectTab and mPage to build its request.
 * The response goes to setInformationList, which replaces the adapter data on page 1 and appends
 * otherwise, then switches between the list and the empty view.
 */
package com.wt.gx.ui.information.act

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import com.androidkun.xtablayout.XTabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.InformationResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.information.adapter.InformationAdapter
import kotlinx.android.synthetic.main.act_information_list.*
import org.json.JSONObject

class InformationListAct : ProAct() {
    var mAdapter: InformationAdapter? = null
    /**
     * Kept index-aligned with the XTabLayout tabs, since onTabSelected looks entries up by tab
     * position.
     */
    var mTabList: ArrayList<BrandResp>? = null
    /**
     * Source of the type_id filter; null until the first tab is chosen.
     */
    var mSelectTab: BrandResp? = null
    /**
     * One-based page sent with each request; 1 makes the result replace the list, and anything
     * higher appends it.
     */
    var mPage = 1

    override fun getLayoutId(): Int {
        return R.layout.act_information_list
    }

    override fun initView() {
        setTitle("资讯")
        showRightLabel(R.mipmap.pic_title_icon3)

        initTabLayout()
        initRefreshLayout()
        initRecyclerView()
    }

    override fun initListener() {
    }

    override fun initData() {
        // The loader is hidden only by the list request's onRequestFinish; the brand-list callback
        // leaves it showing.
        showLoading("")
        loadBrandListAction()
    }

    private fun initTabLayout() {
        mTabList = ArrayList()
        xTabLayout.setxTabDisplayNum(5)
        xTabLayout.addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: XTabLayout.Tab?) {
            }

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // Clears a previous tab's no-more-data state so load-more works again for the new
                // tab.
                refreshLayout.resetNoMoreData()

                showLoading("")

                // tab.position maps to mTabList because setTabDataList adds tabs in list order.
                mSelectTab = mTabList!![tab!!.position]
                mPage = 1

                loadInformationListAction()
            }

            override fun onTabUnselected(tab: XTabLayout.Tab?) {
            }
        })
    }

    fun initRefreshLayout() {
        refreshLayout.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(it: RefreshLayout) {
                mPage = 1

                loadInformationListAction()
            }
        })

        refreshLayout.setOnLoadMoreListener(object : OnLoadMoreListener{
            override fun onLoadMore(it: RefreshLayout) {
                // Advanced before the request, so with page 2 shown this asks for page 3, and
                // setInformationList appends the result.
                ++mPage

                loadInformationListAction()
            }
        })
    }

    fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)

        mAdapter = InformationAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(group: ViewGroup?, view: View, i: Int) {
                // i is the adapter position, so the model comes from the adapter's current data.
                val model: InformationResp = mAdapter!!.data.get(i)
                when (view.id) {
                    R.id.itemLayout -> {
                        if (isValidaLogin()) {
                            val bundle: Bundle = Bundle()
                            bundle.putInt("infoId", model.id)
                            onIntent(InformationDetailsAct::class.java, bundle)
                        }
                    }
                    else -> {
                    }
                }
            }
        })

        base_empty_text.text = "暂无数据"
    }

    private fun setTabDataList(tabList: List<BrandResp>) {
        // Cleared first so a second brand-list reply does not duplicate tabs.
        mTabList!!.clear()

        // The local first tab has only a title set; its id is the BrandResp default, which decides
        // whether loadInformationListAction adds type_id.
        val model = BrandResp()
        model.title = "最新资讯"
        mTabList!!.add(model)
        mTabList!!.addAll(tabList)

        // Old tabs are removed before new ones are added, keeping tab positions equal to mTabList
        // indexes.
        xTabLayout.removeAllTabs()
        xTabLayout.setTabMode(XTabLayout.MODE_SCROLLABLE)
        if (mTabList != null) {
            for(item in mTabList!!) {
                xTabLayout.addTab(xTabLayout.newTab().setText(item.title))
            }
        }

        if (mTabList!!.size > 0) {
            // Starts on the local first tab with a fresh page 1 load.
            mSelectTab = mTabList!!.get(0)

            showLoading("")
            mPage = 1
            loadInformationListAction()
        }
    }

    fun setInformationList(list: List<InformationResp>) {
        // An empty page ends load-more; on page 1 it also leads to the empty view below.
        if (list.size == 0) {
            refreshLayout.finishLoadMoreWithNoMoreData()
        }

        if (mPage == 1) {
            mAdapter!!.setData(list)
        } else {
            mAdapter!!.addMoreData(list)
        }

        // Tested on the adapter's total after merging, so an empty later page keeps earlier rows
        // visible.
        if (mAdapter!!.data.size == 0) {
            mAdapter!!.clear()
            recyclerView.visibility = View.GONE
            base_empty_layout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            base_empty_layout.visibility = View.GONE
        }
    }

    fun loadBrandListAction() {
        onRequestAction(HttpUrls.INFORMATION_BRAND_LIST_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestFinish() {
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val data = json.optString("data")
                val gson = Gson()
                var array: ArrayList<BrandResp>? = gson.fromJson<ArrayList<BrandResp>>(data, object : TypeToken<ArrayList<BrandResp>>() {

                }.type)
                // A null parse becomes an empty list, so the local first tab is still built and
                // loaded.
                if (array == null) {
                    array = ArrayList()
                }

                setTabDataList(array)
            }
        })
    }

    fun loadInformationListAction() {
        val params = HashMap<String, String>()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        // -1 marks the "latest" tab, which has no type filter; so does no tab before the brand
        // list has come
        if (mSelectTab != null && mSelectTab!!.id != -1) {
            params["type_id"] = mSelectTab!!.id.toString()
        }
        params["page"] = mPage.toString()
        params["num"] = "20"

        onRequestAction(HttpUrls.INFORMATION_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestFinish() {
                // Ends the loader and both the refresh and load-more animations, whichever one
                // started this request.
                hideLoading()

                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val data = json.optString("data")
                val gson = Gson()
                var array: ArrayList<InformationResp>? = gson.fromJson<ArrayList<InformationResp>>(data, object : TypeToken<ArrayList<InformationResp>>() {

                }.type)
                // A null parse becomes an empty list, which setInformationList treats as the last
                // page.
                if (array == null) {
                    array = ArrayList()
                }

                setInformationList(array)
            }
        })
    }
}
