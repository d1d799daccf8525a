/*
 * Shows a paged list of footprint groups, each with a time header and a nested list of entries; an
 * entry can open a details screen or be deleted, and the whole history can be cleared. First
 * visibility, pull-to-refresh and load-more all set mPage and call loadDataListAction. That method
 * sends the request through the host UserFootmarkAct and passes the parsed "data" array to
 * setInformationList, which replaces the list when mPage is 1 and appends otherwise. Deletes also
 * go through the host; on success they reset mPage to 1 and reload. mPage is shared by the
 * listeners and the request callbacks, so its value at response time decides whether the list is
 * replaced or extended.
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
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.bean.FootmarkResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.information.act.InformationDetailsAct
import com.wt.gx.ui.user.act.UserFootmarkAct
import com.wt.gx.utils.dialog.TipsDialog

import org.json.JSONObject

/**
 * 资讯足迹页面
 */
class UserFootmarkInformationFragment() : ProFragment() {
    /**
     * The act argument is dropped; the host is always read through mAct from the attached
     * activity.
     */
    constructor(act: ProAct) : this()

    /**
     * The cast means this fragment can only be hosted by UserFootmarkAct, since loading and
     * deleting both go through that activity. Any other host throws ClassCastException when this
     * is read.
     */
    val mAct: UserFootmarkAct get() = requireActivity() as UserFootmarkAct
    /**
     * Created in initRecyclerView during initView; onVisibleToUser and setInformationList
     * dereference it with !!, so they must not run before initView.
     */
    var mAdapter: BrandAdapter? = null
    /**
     * One-based page number of the latest request: 1 replaces the adapter data, any higher value
     * appends to it.
     */
    var mPage = 1

    override fun getRootLayoutResID(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        hideToolbar()
        initRefreshView()
        initRecyclerView()
        view?.findViewById<MediumTextView>(R.id.base_empty_text)!!.text = "暂无内容"
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Loads only while the adapter holds no groups, so returning to this page after a
        // successful load does not fetch again; a failed or empty first load leaves it empty, and
        // the next visit retries.
        if (mAdapter?.data!!.size == 0) {
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initRefreshView() {
        // Load-more is enabled here; setInformationList switches it to the no-more-data state once
        // a page comes back empty.
        view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.setEnableLoadMore(true)
        view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    // Going back to page 1 makes setInformationList replace the data instead of
                    // appending.
                    mPage = 1
                    loadDataListAction()
                }

            })
        view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    // The page is advanced before the request is sent; onRequestError steps it
                    // back, so a failed page 3 leaves mPage at 2.
                    mPage++
                    loadDataListAction()
                }

            })
    }

    /**
     * 创建AdapterView
     */
    private fun initRecyclerView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.setLayoutManager(
            LinearLayoutManager(
                context
            )
        )
        mAdapter = BrandAdapter(
            view?.findViewById<RecyclerView>(R.id.recyclerView)!!,
            this
        )
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.setAdapter(mAdapter)
        view?.findViewById<RecyclerView>(R.id.recyclerView)!!.setItemAnimator(DefaultItemAnimator())
        // Taps on entries inside a group are handled by the nested adapter's listener in
        // BrandAdapter.fillData, not here.
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(
                parent: ViewGroup?, childView: View?, position: Int
            ) {
                var resp: FootmarkResp = mAdapter!!.data[position]
            }

        })
    }

    /**
     * 清空所有足迹
     */
    fun onClearAction() {
        var dialog: TipsDialog = TipsDialog(context, object : TipsDialog.OnClick {
            override fun click(view: View) {
                if (view.id == R.id.tv_confirm) {
                    // Clearing passes type 2 with id -1, while a single delete passes type -1 with
                    // the entry's id; both pairs go to the host activity unchanged.
                    delFootmarkAction(2, -1)
                    return
                }
            }
        })
        dialog.show()
        dialog.setTips("确定要清空所有资讯足迹吗？")
    }


    /**
     * Binds one row per FootmarkResp group: create_time fills the header and son_list fills a
     * nested RecyclerView.
     */
    class BrandAdapter(recyclerView: RecyclerView?, fragment: ProFragment) : BGARecyclerViewAdapter<FootmarkResp>(
        recyclerView, R.layout.item_footmark_brand
    ) {

        /**
         * The cast means this adapter can only be built with a UserFootmarkInformationFragment;
         * any other ProFragment throws ClassCastException on construction.
         */
        var mCurtFragment: UserFootmarkInformationFragment = fragment as UserFootmarkInformationFragment

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: FootmarkResp) {
            helper.setText(R.id.item_title_text, model.create_time)
            // Each bind builds a new layout manager, adapter and listener, so a recycled row never
            // shows or deletes the previous group's entries.
            var recyclerView = helper.getView(R.id.courseRecyclerView) as RecyclerView
            recyclerView.layoutManager = LinearLayoutManager(this.mContext)
            var adapter = ItemAdapter(recyclerView)
            recyclerView.adapter = adapter
            recyclerView.itemAnimator = DefaultItemAnimator()
            adapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
                override fun onItemChildClick(parent: ViewGroup?, childView: View, position: Int) {
                    // position is inside the nested adapter, so resp is a single entry: its
                    // return_id is sent as "infoId" for details, and its id is used for deletion.
                    val resp = adapter.data[position]
                    if (childView.id == R.id.itemLayout) {
                        var bundle = Bundle()
                        bundle.putInt("infoId", resp.return_id)
                        mCurtFragment.onIntent(InformationDetailsAct::class.java, bundle)
                    } else if (childView.id == R.id.del_layout) {
                        var dialog: TipsDialog = TipsDialog(mContext, object : TipsDialog.OnClick {
                            override fun click(view: View) {
                                if (view.id == R.id.tv_confirm) {
                                    mCurtFragment.delFootmarkAction(
                                        -1,
                                        resp.id
                                    )
                                    return
                                }
                            }
                        })
                        dialog.show()
                        dialog.setTips("确定要删除该条足迹吗？")
                    }
                }
            })
            // Data is set after the listener so the nested rows are bound with the click handling
            // already in place.
            adapter.setData(model.son_list)
        }
    }

    class ItemAdapter(recyclerView: RecyclerView?) :
        BGARecyclerViewAdapter<FootmarkResp.SonListDTO>(recyclerView, R.layout.item_collect_information) {

        /**
         * Both views are registered, so the listener in BrandAdapter.fillData tells a details tap
         * from a delete tap by childView.id.
         */
        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            helper.setItemChildClickListener(R.id.itemLayout)
            helper.setItemChildClickListener(R.id.del_layout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, item: FootmarkResp.SonListDTO) {
            val info = item.info
            val icon = info.icon
            val imageView = helper.getImageView(R.id.item_image)
            ImageUtil.getInstance().loadImage(mContext, imageView, icon)
            helper.setText(R.id.item_name_text, info.title)
            helper.setText(R.id.item_pro_text, info.bref)
            helper.getImageView(R.id.del_layout).setImageResource(R.mipmap.pic_user_footmark_del)
        }
    }

    /**
     * For example, an empty page 1 shows the empty layout and hides the list, while an empty page
     * 3 leaves the shown groups and appends nothing; both stop load-more.
     */
    fun setInformationList(list: List<FootmarkResp>) {
        if (list.size == 0) {
            // Any empty result, including page 1, marks load-more as exhausted until the layout's
            // load-more state is reset.
            view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishLoadMoreWithNoMoreData()
        }
        if (mPage == 1) {
            if (list.size == 0) {
                view?.findViewById<LinearLayout>(R.id.base_empty_layout)!!.visibility = View.VISIBLE
                view?.findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = View.GONE
            } else {
                view?.findViewById<LinearLayout>(R.id.base_empty_layout)!!.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.recyclerView)!!.visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * 获取足迹列表
     */
    fun loadDataListAction() {
        // The page sent is mPage as it stands when the call is made; the callback reads mPage
        // again when the response arrives.
        mAct.onLoadDataListAction(2, mPage, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jObject = JSONObject(response)
                val dataObj = jObject.optString("data")
                var mList: ArrayList<FootmarkResp>? =
                    Gson().fromJson(dataObj, object : TypeToken<List<FootmarkResp>>() {}.type)
                // A null parse result becomes an empty list, so setInformationList handles it as a
                // page with no data.
                if (null == mList) mList = arrayListOf()
                setInformationList(mList)
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            // Runs after success or error and stops both indicators, whichever one started the
            // request.
            override fun onRequestFinish() {
                hideLoading()
                view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishRefresh()
                view?.findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)!!.finishLoadMore()
            }
        })
    }

    /**
     * 删除足迹
     */
    fun delFootmarkAction(type: Int, id: Int) {
        // The spinner is hidden by this call's onRequestFinish, and shown again on success for the
        // reload that follows.
        showLoading("")
        mAct.onDelFootmarkAction(type, id, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jObject = JSONObject(response)
                val dataObj = jObject.optString("data")
                showLoading("")
                // After a delete the list is rebuilt from page 1, not edited locally, so earlier
                // pages loaded by load-more are dropped until they are loaded again.
                mPage = 1
                loadDataListAction()
            }

            // A failed delete leaves the list and mPage as they were.
            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

}
