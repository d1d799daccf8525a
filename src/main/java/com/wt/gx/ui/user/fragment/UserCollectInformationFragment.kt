/*
 * Shows a paged list of collected entries fetched with type code 2, with pull-to-refresh,
 * load-more, opening details and cancelling a collection. Page requests go through the host
 * UserCollectAct, and results come back into setList, which either replaces or appends depending
 * on mPage. Cancelling goes through a CollectPresenter, which reports back via setCollectResult.
 * mSelectPosition carries the tapped row from the click to that callback. initView must run before
 * onVisibleToUser, because mAdapter is created in initRecyclerView and dereferenced without a null
 * check.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.bean.CollectResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.presenter.CollectPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.information.act.InformationDetailsAct
import com.wt.gx.ui.user.act.UserCollectAct

import org.json.JSONObject

class UserCollectInformationFragment() : ProFragment(), ICollectInterface {
    /**
     * The act argument is discarded; the host is always read through requireActivity in mAct.
     */
    constructor(act: ProAct) : this()

    var mAdapter: UserCollectInformationFragment.ItemAdapter? = null
    /**
     * Page number sent with every list request. Page 1 replaces the adapter contents, and any
     * higher page appends.
     */
    var mPage: Int = 1
    /**
     * Adapter position of the row whose cancel is in flight, set on the cancel tap and read in
     * setCollectResult; -1 before any cancel.
     */
    var mSelectPosition: Int = -1
    var mCollectPresenter: CollectPresenter? = null
    /**
     * Casts the host to UserCollectAct when read, so any other host throws ClassCastException.
     * List requests go through that activity.
     */
    val mAct: UserCollectAct get() = requireActivity() as UserCollectAct

    override fun getRootLayoutResID(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        hideToolbar()
        initRefreshView()
        initRecyclerView()
        (requireView().findViewById<MediumTextView>(R.id.base_empty_text)).text = "暂无内容"
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Loads only when the adapter is empty, so becoming visible again with rows already shown
        // triggers no request.
        if (mAdapter!!.data.size == 0) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    private fun initRefreshView() {
        (requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)).setEnableLoadMore(true)
        (requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)).setOnRefreshListener(OnRefreshListener {
            mPage = 1
            loadDataListAction()
        })
        (requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)).setOnLoadMoreListener(OnLoadMoreListener {
            // Bumped before the request; onRequestError decrements it again if that page fails.
            mPage++
            loadDataListAction()
        })
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // A single child-click listener serves both the row body and the cancel button, told apart
        // by view id. If the login check fails the tap is ignored.
        mAdapter!!.setOnItemChildClickListener { _, view, position ->
            val model = mAdapter!!.data[position]
            if (!isValidaLogin()) {
                return@setOnItemChildClickListener
            }
            if (view.id == R.id.itemLayout) {
                val bundle = Bundle()
                // return_id is the same value used as infoId for the details screen and as the id
                // for cancelling.
                bundle.putInt("infoId", model.return_id)
                onIntent(InformationDetailsAct::class.java, bundle)
            } else if (view.id == R.id.cancelBtn) {
                mSelectPosition = position
                cancelCollectionAction(2, model.return_id)
            }
        }
    }

    fun setList(list: List<CollectResp>) {
        // An empty response on any page, including page 1, marks load-more as exhausted.
        if (list.size == 0) {
            (requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)).finishLoadMoreWithNoMoreData()
        }
        // For example, page 1 with 3 items replaces the list and shows it. Page 1 with 0 items
        // shows the empty layout. Page 3 with 5 items appends them below the existing rows.
        if (mPage == 1) {
            if (list.size == 0) {
                (requireView().findViewById<LinearLayout>(R.id.base_empty_layout)).visibility = View.VISIBLE
                (requireView().findViewById<RecyclerView>(R.id.recyclerView)).visibility = View.GONE
            } else {
                (requireView().findViewById<LinearLayout>(R.id.base_empty_layout)).visibility = View.GONE
                (requireView().findViewById<RecyclerView>(R.id.recyclerView)).visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    // 获取收藏资讯列表
    fun loadDataListAction() {
        mAct.onLoadDataListAction(2, mPage, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val obj = JSONObject(response)
                // The list is read from the response's data field; a null parse result is replaced
                // by an empty list, so setList then treats it as no data.
                val listStr = obj.optString("data")
                var list: java.util.ArrayList<CollectResp>? =
                    Gson().fromJson(listStr, object : TypeToken<java.util.ArrayList<CollectResp>?>() {}.type)
                if (list == null) {
                    list = java.util.ArrayList<CollectResp>()
                }
                setList(list)
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both the refresh and the load-more indicators are finished, since this callback
                // does not know which gesture started the request.
                hideLoading()
                (requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)).finishRefresh()
                (requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)).finishLoadMore()
            }
        })
    }

    // 取消收藏
    fun cancelCollectionAction(type: Int, id: Int) {
        if (mCollectPresenter == null) {
            // Created lazily on the first cancel and reused for later ones.
            mCollectPresenter = CollectPresenter(this)
        }
        showLoading("")
        // The outcome comes back through the ICollectInterface callback setCollectResult, not as a
        // return value.
        mCollectPresenter!!.onCollectAction(type, id)
    }

    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        // Removes locally the row remembered at tap time rather than reloading the page.
        mAdapter!!.removeItem(mSelectPosition)
        // Switches to the empty layout when the last row has been removed, mirroring the page-1
        // branch of setList.
        if (mAdapter!!.data.size == 0) {
            (requireView().findViewById<LinearLayout>(R.id.base_empty_layout)).visibility = View.VISIBLE
            (requireView().findViewById<RecyclerView>(R.id.recyclerView)).visibility = View.GONE
        } else {
            (requireView().findViewById<LinearLayout>(R.id.base_empty_layout)).visibility = View.GONE
            (requireView().findViewById<RecyclerView>(R.id.recyclerView)).visibility = View.VISIBLE
        }
    }

    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CollectResp>(recyclerView, R.layout.item_collect_information) {
        override fun setItemChildListener(helper: BGAViewHolderHelper?, viewType: Int) {
            // Both ids are registered so the fragment's child-click listener receives taps on
            // them.
            helper!!.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.cancelBtn)
        }

        override fun fillData(helper: BGAViewHolderHelper?, position: Int, model: CollectResp?) {
            // Each row is filled from the nested info object. Its bref text goes into the view
            // with id date.
            val infoModel = model!!.info
            val imageUrl = infoModel.icon
            ImageUtil.getInstance().loadImage(mContext, helper!!.getImageView(R.id.imageView), imageUrl)
            helper.setText(R.id.title, infoModel.title)
            helper.setText(R.id.date, infoModel.bref)
        }

    }
}
