/*
 * Shows a paged list of product browsing history, grouped into time-stamped rows, inside a
 * pull-to-refresh list owned by a UserFootmarkAct host. Page loads and deletions are sent through
 * the host activity with IRequestCallback objects. A successful load parses the response's "data"
 * array into FootmarkResp groups and passes them to setShopList, which replaces or appends rows
 * depending on mPage. Each group row builds its own nested adapter over son_list, where a tap
 * opens product details or asks to confirm a single delete. Every successful delete resets mPage
 * to 1 and reloads, and views are looked up through view!!, so these calls need the fragment's
 * view to exist.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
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
import com.wt.gx.R
import com.wt.gx.http.bean.FootmarkResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.shop.act.ShopDetailsAct
import com.wt.gx.ui.user.act.UserFootmarkAct
import com.wt.gx.utils.dialog.TipsDialog

import org.json.JSONObject

import java.lang.reflect.Type

/**
 * @Description ： 我的-足迹-商品
 */
class UserFootmarkShopFragment() : ProFragment() {
    /**
     * The act argument is ignored; the host is always taken from requireActivity() through mAct.
     */
    constructor(act: ProAct) : this()

    /**
     * Read each time it is used, so it only works while the fragment is attached to a
     * UserFootmarkAct; any other host throws ClassCastException.
     */
    val mAct: UserFootmarkAct get() = requireActivity() as UserFootmarkAct
    /**
     * The page number starts at 1. Page 1 replaces the adapter data, and any higher page appends
     * to it.
     */
    var mPage: Int = 1
    override fun getRootLayoutResID(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        hideToolbar()

        initRefreshView()
        initRecyclerView()

        val emptyHintTV = view!!.findViewById<MediumTextView>(R.id.base_empty_text)
        emptyHintTV.text = "暂无内容"
    }

    override fun initData() {
    }


    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Loads only when the adapter is empty, so coming back to an already filled tab does not
        // fetch again. It depends on initView having created mAdapter, otherwise the !! throws.
        if (mAdapter!!.data.size == 0) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    private fun initRefreshView() {
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setEnableLoadMore(true)
        // A pull to refresh always goes back to page 1.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener { mPage = 1; loadDataListAction() }
        // The page is raised before the request. onRequestError lowers it again when a load-more
        // fails.
        view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener { ++mPage; loadDataListAction() }
    }

    private fun initRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mAdapter = BrandAdapter(view!!.findViewById(R.id.recyclerView), this)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = (DefaultItemAnimator())
        mAdapter!!.setOnItemChildClickListener { group, childView, position ->
            val item: FootmarkResp = mAdapter!!.data[position]
        }

    }


    class BrandAdapter(recyclerView: RecyclerView?, fragment: ProFragment) :
        BGARecyclerViewAdapter<FootmarkResp>(recyclerView, R.layout.item_footmark_brand) {

        /**
         * The fragment passed in must be a UserFootmarkShopFragment, otherwise construction throws
         * ClassCastException.
         */
        var mCurtFragment: UserFootmarkShopFragment = fragment as UserFootmarkShopFragment

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: FootmarkResp) {
            helper.setText(R.id.timeTV, model.create_time)

            val recyclerView = helper.getView(R.id.recyclerView) as RecyclerView
            // A new layout manager and ItemAdapter are made on every bind, so a recycled row never
            // keeps the previous group's nested list or click listener.
            recyclerView.layoutManager = LinearLayoutManager(mContext)
            val itemAdapter = ItemAdapter(recyclerView)
            recyclerView.adapter = itemAdapter
            recyclerView.itemAnimator = (DefaultItemAnimator())
            itemAdapter.setOnItemChildClickListener { group, childView, position ->
                val item = itemAdapter.data[position]

                if (childView!!.id == R.id.itemLayout) {
                    val bundle = Bundle()
                    // The detail screen gets return_id as "pId", not the footmark entry's own id.
                    bundle.putInt("pId", item.return_id)
                    mCurtFragment.onIntent(ShopDetailsAct::class.java, bundle)

                } else if (childView!!.id == R.id.operationTV) {
                    var mDialog: TipsDialog? = null
                    mDialog = TipsDialog(mContext) {
                        if (it.id == R.id.tv_confirm) {
                            // A single delete sends type -1 with the entry id. Clearing everything
                            // instead sends type 3 with id -1 (see onClearAction).
                            mCurtFragment.delFootmarkAction(-1, item.id)
                        }
                    }
                    mDialog.show()
                    mDialog.setTips("确定要删除该条足迹吗？")

                }
            }
            itemAdapter.setData(model.son_list)

        }
    }


    class ItemAdapter(recyclerView: RecyclerView?) : BGARecyclerViewAdapter<FootmarkResp.SonListDTO>(recyclerView, R.layout.item_collect_shop) {
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.operationTV)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, item: FootmarkResp.SonListDTO) {
            val infoDTO: FootmarkResp.SonListDTO.InfoDTO = item.info
            val imageView: ImageView = helper.getImageView(R.id.photoIV)
            val url = infoDTO.icon
            ImageUtil.getInstance().loadImage(mContext, imageView, url)

            helper.setText(R.id.titleTV, infoDTO.title)
            helper.setText(R.id.typeTV, infoDTO.price)


            // operationTV is handled as an ImageView that shows the delete icon. Its clicks are
            // registered in setItemChildListener above.
            helper.getImageView(R.id.operationTV).setImageResource(R.mipmap.pic_user_footmark_del)

        }

    }


    var mAdapter: BrandAdapter? = null
    fun setShopList(list: List<FootmarkResp>) {
        // An empty page on any request stops further load-more. For example, if page 3 returns [],
        // the no-more-data footer shows and nothing is appended.
        if (list.isEmpty()) {
            view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMoreWithNoMoreData()
        }
        // On the first page an empty result shows the empty layout and hides the list, while a
        // non-empty result swaps them back and replaces the data. For example, if page 1 has 2
        // groups and page 2 adds 3, the list holds 5 groups.
        if (mPage == 1) {
            if (list.isEmpty()) {
                view!!.findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.VISIBLE
                view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            } else {
                view!!.findViewById<LinearLayout>(R.id.base_empty_layout).visibility = View.GONE
                view!!.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    fun onClearAction() {
        var mDialog: TipsDialog? = null
        mDialog = TipsDialog(context) {
            if (it.id == R.id.tv_confirm) {
                // Uses type 3, the same value loadDataListAction passes as the list type, with id
                // -1 because no single entry is targeted.
                delFootmarkAction(3, -1)
            }
        }
        mDialog.show()
        mDialog.setTips("确定要清空所有商品足迹吗？")
    }


    fun loadDataListAction() {
        // The host activity performs the request for list type 3 at the current mPage and reports
        // back through this callback.
        mAct.onLoadDataListAction(3, mPage, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data: JSONObject = JSONObject(response)
                val jsonData: String = data.optString("data")
                val gson = Gson()
                val listType: Type = object : TypeToken<List<FootmarkResp>>() {}.type
                // A null Gson result becomes an empty list, so setShopList treats it as a page
                // with no data.
                var list: List<FootmarkResp>? = gson.fromJson<ArrayList<FootmarkResp>>(jsonData, listType)
                if (list == null) {
                    list = ArrayList<FootmarkResp>()
                }
                setShopList(list)
            }

            override fun onRequestFinish() {
                hideLoading()
                // Both the refresh and load-more states are ended, whichever one started the
                // request, and the loading dialog is hidden as well.
                view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
                view!!.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

        })

    }


    fun delFootmarkAction(type: Int, id: Int) {
        showLoading("")
        mAct.onDelFootmarkAction(type, id, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data: JSONObject = JSONObject(response)
                val jsonData: String = data.optString("data")

                // After any successful delete the list is reloaded from page 1, so removed entries
                // disappear and paging starts over.
                showLoading("")
                mPage = 1
                loadDataListAction()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            // A failed delete leaves the list as it is. Only onRequestFinish hides the loading
            // dialog.
            override fun onRequestError(response: String) {
            }

        })

    }


}
