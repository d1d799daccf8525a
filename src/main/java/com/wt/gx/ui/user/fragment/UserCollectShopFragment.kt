/*
 * Shows the user's collected shops as a paged, pull-to-refresh list, where a row can open the
 * shop's details or cancel the collection. Loading goes through the host activity's
 * onLoadDataListAction with type 3 and the current mPage. Its success callback parses the
 * response's data array and hands it to setList, which replaces rows on page 1 and appends them on
 * later pages. Cancelling goes through a lazily created CollectPresenter, whose result arrives in
 * setCollectResult and removes the row saved in mSelectPosition. initView must run before
 * onVisibleToUser, because the latter dereferences mAdapter.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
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
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.wt.gx.R
import com.wt.gx.http.bean.CollectResp
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.presenter.CollectPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.shop.act.ShopDetailsAct
import com.wt.gx.ui.user.act.UserCollectAct

import org.json.JSONObject

/**
 * mAct casts the host to UserCollectAct, so any other host throws ClassCastException when it is
 * read. The list request goes through that activity (see loadDataListAction).
 */
class UserCollectShopFragment() : ProFragment(), ICollectInterface {
    /**
     * The argument is not stored; the host is read through requireActivity in mAct.
     */
    constructor(act: ProAct) : this()
    val mAct: UserCollectAct get() = requireActivity() as UserCollectAct
    /**
     * Page number sent with each list request; page 1 replaces the adapter's rows, higher pages
     * append to them.
     */
    var mPage = 1
    var mAdapter: ItemAdapter? = null
    var mCollectPresenter: CollectPresenter? = null
    /**
     * Adapter position of the row being cancelled; it is set in the click handler and read in
     * setCollectResult, and stays -1 until a cancel starts.
     */
    var mSelectPosition = -1

    override fun getRootLayoutResID(): Int = R.layout.include_recyclerview_list

    override fun initData() {}

    override fun initListener() {}

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun initView() {
        hideToolbar()
        initRefreshView()
        initRecyclerView()
        requireView().findViewById<MediumTextView>(R.id.base_empty_text).text = "暂无内容"
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Loads only while the list is empty, so coming back to a filled tab does not reload; it
        // resets to page 1 first so setList replaces content.
        if (mAdapter!!.data.size == 0) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    private fun initRefreshView() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // Pull-to-refresh restarts at page 1, so the response replaces the current rows.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener { it ->
            mPage = 1
            loadDataListAction()
        }
        // The page is incremented before the request; a failed request gives it back.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener { it ->
            mPage++
            loadDataListAction()
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(requireView().findViewById<RecyclerView>(R.id.recyclerView))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
        // Both clickable children are registered in ItemAdapter.setItemChildListener; any other
        // child id falls through the when with no effect.
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(viewGroup: ViewGroup, childView: View, position: Int) {
                val model = mAdapter!!.getItem(position)
                // Taps do nothing unless isValidaLogin passes; the item is read before that check.
                if (!isValidaLogin()) return
                when (childView.id) {
                    R.id.itemLayout -> {
                        val intent = Bundle()
                        intent.putInt("pId", model.return_id)
                        onIntent(ShopDetailsAct::class.java, intent)
                    }
                    R.id.cancelLayout -> {
                        // 取消收藏
                        mSelectPosition = position
                        // Type 3 matches the type used for the list request; the id sent is the
                        // item's return_id, the same id used to open the details screen.
                        cancelCollectionAction(3, model.return_id)
                    }
                }
            }
        })
    }

    fun setList(list: List<CollectResp>) {
        // An empty response tells the refresh layout there is nothing more to load, whatever page
        // was asked for.
        if (list.size == 0) requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .finishLoadMoreWithNoMoreData()
        // On page 1 the code switches between the empty view and the list; e.g. a refresh that
        // returns 0 items shows the empty layout and leaves the old adapter rows in place but
        // hidden.
        if (mPage == 1) {
            if (list.size == 0) {
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else mAdapter!!.addMoreData(list)
    }

    fun loadDataListAction() {
        // The host activity builds the request; this fragment supplies only type 3 and mPage.
        mAct.onLoadDataListAction(3, mPage, object : IRequestCallback {
            override fun onRequestSuccess(respMsg: String, response: String) {
                val obj = JSONObject(response)
                val value = obj.optString("data")
                // If Gson yields null for the data field, an empty list is used instead, so
                // setList treats it as an empty page.
                val list = Gson().fromJson<MutableList<CollectResp>>(value, CollectRespListTypeToken().type)
                    ?: mutableListOf()
                setList(list)
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                // Example: a load-more from page 2 to 3 fails and mPage goes back to 2; page 1 is
                // never lowered.
                if (mPage > 1) mPage--
            }
            // Clears the loading dialog and stops both the refresh and load-more indicators,
            // whichever of the two started the request.
            override fun onRequestFinish() {
                hideLoading()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }
        })
    }


    fun cancelCollectionAction(type: Int, productId: Int) {
        // The presenter is created on the first cancel and reused after that; this fragment gets
        // its results as the ICollectInterface.
        if (mCollectPresenter == null) mCollectPresenter = CollectPresenter(this)
        showLoading("")
        mCollectPresenter!!.onCollectAction(type, productId)
    }

    /**
     * Removes the row saved in mSelectPosition, then shows the empty view or the list according to
     * how many rows are left; removing the last row shows the empty layout.
     */
    override fun setCollectResult(msg: String, dataObj: JSONObject) {
        showToast(msg)
        mAdapter!!.removeItem(mSelectPosition)
        if (mAdapter!!.data.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Binds CollectResp items to item_collect_shop, with the whole row and the cancel area as
     * clickable children.
     */
    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<CollectResp>(recyclerView, R.layout.item_collect_shop) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.cancelLayout)
        }

        /**
         * Shop fields come from item.info, and the price is formatted through the item's
         * StringFormatToTwo.
         */
        override fun fillData(helper: BGAViewHolderHelper, position: Int, item: CollectResp) {
            val shopInfo = item.info
            ImageUtil.getInstance()
                .loadImage(mContext, helper.getImageView(R.id.imageView), shopInfo.icon)
            helper.setText(R.id.tv_shop_name, shopInfo.title)
            helper.setText(R.id.text_price, item.StringFormatToTwo(shopInfo.price))
        }
    }
}
