/*
 * Pages through a server list of user records and shows each one's avatar, name and registration
 * time in a pull-to-refresh list. `initData` and a pull-down refresh set `mPage` to 1 and a
 * pull-up increments it; each then calls `loadDataListAction`, which posts uid, token, page and a
 * page size of 20. The success callback parses the `data` array and passes it to `setList`, which
 * replaces the adapter's contents on page 1 and appends on later pages. `mPage` is the shared
 * state that chooses between replacing and appending, so it must be set before each request is
 * sent.
 */
package com.wt.gx.ui.user.act

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.utils.image.ImageUtil
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

/**
 * 邀请列表
 */
class UserInviteListAct : ProAct() {

    /**
     * `setList` reads this only when the response arrives, so it must still hold the requested
     * page: after a pull-up from page 2 it is 3, and that result is appended.
     */
    var mPage = 1 //页码，默认第一页
    var mAdapter: ItemAdapter? = null


    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initView() {
        setTitle("我的邀请")
        initRefreshView()
        initRecyclerView()
    }

    override fun initData() {
        showLoading("")
        // Starting at page 1 makes the first response replace the list instead of appending to it.
        mPage = 1
        loadDataListAction()
    }

    override fun initListener(){

    }

    /**
     * 刷新
     */
    private fun initRefreshView() {
        smartRefreshLayout.setBackgroundColor(Color.parseColor("#FFFFFF"))
        //刷新
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            // Resetting to 1 makes the refreshed first page replace the shown rows instead of
            // being added after them.
            mPage = 1
            loadDataListAction()
        }
        //加载
        smartRefreshLayout.setOnLoadMoreListener {
            // The page is advanced before the request is sent, so `loadDataListAction` sends the
            // new number.
            mPage++
            loadDataListAction()
        }
    }

    /**
     * 初始化列表View
     */
    private fun initRecyclerView() {
        base_empty_text.setText("暂无内容")
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = ItemAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener { _, _, position ->
            val resp = mAdapter!!.data.get(position)
        }
    }

    /**
     * 填充列表数据
     */
    fun setList(list: List<UserInfoResp>) {
        // An empty page on any request is taken as the end of the data, so pull-up loading stops
        // offering more.
        if(list.size == 0)
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        // Page 1 replaces the adapter data and toggles the empty view; every later page only
        // appends.
        if (mPage == 1) {
            if(list.size == 0){
                // An empty first page hides the list and shows the "暂无内容" text set in
                // `initRecyclerView`.
                base_empty_layout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }else{
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        } else {
            // Later pages are added to the end, and an empty one adds nothing.
            mAdapter!!.addMoreData(list)
        }
    }

    /**
     * 加载列表
     */
    fun loadDataListAction() {
        var map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["page"] = mPage.toString()
        // Fixed page size: page 3 asks for rows 41 to 60.
        map["num"] = "20"
        onRequestAction(HttpUrls.USER_INVITE_LIST_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val dataArray = JSONObject(response).optString("data")
                // A null parse result is replaced by an empty list, which then takes the empty
                // path in `setList`.
                val list = Gson().fromJson<MutableList<UserInfoResp>>(dataArray, object : TypeToken<List<UserInfoResp>>() {}.type)
                setList(list ?: ArrayList<UserInfoResp>())
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(msg: String) {
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both the refresh and load-more indicators are finished because this callback
                // cannot tell which gesture started the request.
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }

    /**
     * 列表适配器
     */
    class ItemAdapter(recyclerView: RecyclerView) : BGARecyclerViewAdapter<UserInfoResp>(recyclerView, R.layout.item_invite){

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registers `itemLayout` so that taps on it reach the activity's
            // `setOnItemChildClickListener`.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: UserInfoResp) {
            val headImg = helper.getImageView(R.id.headImg)
            ImageUtil.getInstance().loadImage(mContext, headImg, model.head_icon)
            helper.setText(R.id.headName, model.username)
            helper.setText(R.id.timeText, "注册时间：" + model.reg_time)
        }
    }

}
