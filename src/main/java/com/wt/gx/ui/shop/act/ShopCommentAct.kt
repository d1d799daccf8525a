/*
 * Shows the comments for one product whose id comes from the "pId" intent extra. initData checks
 * the id, creates the presenter if needed and asks it to load with the arguments 2 and the id.
 * Pull-to-refresh sends the same request again. Results come back through setCommentList, which
 * switches between the list and the empty view. The hideLoading override ends both refresh
 * indicators.
 */
package com.wt.gx.ui.shop.act

import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.wt.gx.R
import com.wt.gx.http.bean.CommentResp
import com.wt.gx.interface_.ICommentListInterface
import com.wt.gx.presenter.CommentListPresenter
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.ShopCommentAdapter

import kotlinx.android.synthetic.main.include_recyclerview_list.*

/**
 * @Desc: 商品评语列表
 */
class ShopCommentAct : ProAct(), ICommentListInterface {

    var mAdapter: ShopCommentAdapter? = null
    var mPresenter: CommentListPresenter? = null

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("全部评价")
        showRightLabel(R.mipmap.pic_title_icon2)

        initRefreshLayout()

        initRecyclerView()
    }

    override fun initData() {
        // getPId returns -1 when the extras bundle or the key is missing, so the screen closes
        // before any request goes out.
        if (getPId() == -1) {
            showToast("商品id有误")
            finish()
            return
        }

        // The refresh listener calls mPresenter with !!, so it depends on this assignment having
        // run before the first pull.
        if (mPresenter == null)
            mPresenter = CommentListPresenter(this)

        showLoading("")
        mPresenter!!.onLoadCommentListAction(2, getPId())
    }

    override fun initListener() {

    }

    private fun initRefreshLayout(){
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setEnableAutoLoadMore(false)

        smartRefreshLayout.setOnRefreshListener {
            mPresenter!!.onLoadCommentListAction(2, getPId())
        }

        smartRefreshLayout.setOnLoadMoreListener {
            smartRefreshLayout.finishLoadMore()
        }
    }

    private fun initRecyclerView(){
        recyclerView.layoutManager = LinearLayoutManager(getContext())

        mAdapter = ShopCommentAdapter(recyclerView)
        mAdapter!!.setIsShowImg(true)

        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        mAdapter!!.setOnItemChildClickListener { parent, childView, position ->

            val commentResp=mAdapter!!.data[position]

        }

        base_empty_text.text="暂无评价"
    }

    private fun getPId():Int {
        val bundle=intent.extras ?: return -1
        return bundle.getInt("pId",-1)
    }

    // Every finished load, a refresh included, ends the pull state here and also marks load-more
    // as having no more data.
    override fun hideLoading() {
        super.hideLoading()
        smartRefreshLayout.finishRefresh()
        smartRefreshLayout.finishLoadMoreWithNoMoreData()
    }

    // An empty result shows the empty layout and leaves the adapter's earlier data in place. A
    // non-empty result replaces the adapter data as a whole.
    override fun setCommentList(commentList: ArrayList<CommentResp>) {
        if (commentList.size==0){
            base_empty_layout.visibility=View.VISIBLE
            recyclerView.visibility=View.GONE
        }else{
            base_empty_layout.visibility=View.GONE
            recyclerView.visibility=View.VISIBLE

            mAdapter!!.data=commentList
        }
    }

}
