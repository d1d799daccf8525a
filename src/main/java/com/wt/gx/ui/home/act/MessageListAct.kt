/*
 * Shows a paged message list inside a pull-to-refresh layout and opens a different screen
 * depending on the tapped message's type. initData and the refresh and load-more listeners all set
 * mPage and then call loadMessageListAction, which posts the page number to the server. On
 * success, the parsed list replaces the adapter's data for page 1 and is appended for later pages.
 * The shared mPage counter ties these paths together, so it must be set before each request is
 * made.
 */
package com.wt.gx.ui.home.act

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.MessageResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.course.act.CourseDetailsAct
import com.wt.gx.ui.home.adapter.MessageAdapter
import com.wt.gx.ui.shop.act.order.OrderDetailsAct
import com.wt.gx.ui.shop.act.order.OrderRefundDetailsAct
import com.wt.gx.ui.user.act.UserAct
import com.wt.gx.ui.user.act.UserMemberSubmitAct
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class MessageListAct : ProAct() {

    var mMessageAdapter: MessageAdapter? = null
    /**
     * Page number read by loadMessageListAction: refresh resets it to 1, load-more raises it
     * first, and a failed load-more lowers it again.
     */
    var mPage: Int = 1

    override fun getLayoutId(): Int = R.layout.include_recyclerview_list

    override fun initView() {
        this.setTitle("消息中心")

        this.showRightLabel(R.mipmap.pic_title_icon1)

        this.initRefreshLayout()
        this.initRecyclerView()
    }

    override fun initData() {
        this.showLoading("")
        this.loadMessageListAction()
    }

    override fun initListener() {
    }

    fun initRefreshLayout(){
        smartRefreshLayout.setOnRefreshListener {
            // Resetting to 1 makes the success handler replace the adapter's data instead of
            // appending to it.
            this.mPage = 1
            this.loadMessageListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            // The counter rises before the request because loadMessageListAction reads mPage when
            // it builds its parameters.
            this.mPage ++
            this.loadMessageListAction()
        }
    }

    fun initRecyclerView() {
        val padding = Apps.dp2px(15F)
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(padding, padding, padding, padding))
        recyclerView.layoutManager = LinearLayoutManager(this.getContext())

        this.mMessageAdapter = MessageAdapter(recyclerView)
        recyclerView.setAdapter(this.mMessageAdapter)
        recyclerView.setItemAnimator(DefaultItemAnimator())

        this.mMessageAdapter?.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, childView: View?, position: Int) {
                // The position indexes the adapter's data list directly, and the non-null
                // assertion throws if the adapter was never created.
                val resp = mMessageAdapter?.data!![position]
                when (childView?.id) {
                    R.id.itemLayout -> {

                        // Items whose pt_type is 1 ignore taps, and no screen is opened for them.
                        if (resp.pt_type == 1) {
                            return
                        }

                        // Any type value not matched below, such as 6, does nothing when tapped.
                        when (resp.type) {
                            //1.系统消息
                            1->{
                                val bundle = Bundle()
                                bundle.putInt("messageId", resp.id)
                                this@MessageListAct.onIntent(MessageDetailsAct::class.java, bundle)
                            }
                            //2.课程消息
                            2->{
                                val bundle = Bundle()
                                bundle.putInt("courseId", resp.return_id)
                                this@MessageListAct.onIntent(CourseDetailsAct::class.java, bundle)
                            }
                            //3.订单消息
                            3->{
                                val bundle = Bundle()
                                // afterType is always 2 on this path, and the order id comes from
                                // the message's return_id.
                                bundle.putInt("afterType", 2)
                                bundle.putInt("orderId", resp.return_id)
                                this@MessageListAct.onIntent(OrderDetailsAct::class.java, bundle)
                            }
                            //4.会员消息
                            4->{
                                this@MessageListAct.onIntent(UserMemberSubmitAct::class.java)
                            }
                            //5.课程收益
                            5->{
                                val bundle = Bundle()
                                bundle.putInt("showType", 5)
                                this@MessageListAct.onIntent(UserAct::class.java, bundle)
                            }
                            //7.售后
                            7->{
                                val bundle = Bundle()
                                bundle.putInt("orderId", resp.return_id)
                                this@MessageListAct.onIntent(OrderRefundDetailsAct::class.java, bundle)
                            }
                        }
                    }
                }
            }
        })

        this.base_empty_text?.text = "暂无数据"
    }

    /**
     * 获取消息列表
     */
    fun loadMessageListAction(){
        val maps: MutableMap<String, String> = mutableMapOf()

        maps["uid"] = this.getUId().toString()
        maps["token"] = this.getToken()
        maps["page"] = this.mPage.toString()
        // Each page asks for 20 items, so page 3 covers items 41 to 60 if the server pages that
        // way.
        maps["num"] = "20"

        this.onRequestAction(HttpUrls.MESSAGE_LIST_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).optString("data")
                // A null parse result is turned into an empty list, so the checks below never see
                // null.
                var list = Gson().fromJson(data, object : TypeToken<ArrayList<MessageResp>?>() {}.type) as ArrayList<MessageResp>?
                if(list == null){
                    list = arrayListOf()
                }

                // Only a completely empty page stops further loading; a short page of, say, 7
                // items still allows one more load-more, which then comes back empty.
                if(list.size == 0){
                    smartRefreshLayout.finishLoadMoreWithNoMoreData()
                }

                // A refresh replaces the list, while any later page is appended to it.
                if(mPage == 1){
                    mMessageAdapter?.setData(list)
                }else{
                    mMessageAdapter?.addMoreData(list)
                }

                // This checks the adapter's whole list, not just this page, so an empty page 3
                // keeps pages 1 and 2 visible and shows the empty layout only when nothing has
                // loaded at all.
                if(mMessageAdapter?.data!!.size == 0){
                    mMessageAdapter?.clear()
                    recyclerView.visibility = View.GONE
                    base_empty_layout.visibility = View.VISIBLE
                }else{
                    //有数据
                    recyclerView.visibility = View.VISIBLE
                    base_empty_layout.visibility = View.GONE
                }
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // This hides the loading shown by initData and ends both indicators, because the
                // same request serves refresh, load-more and the first load.
                this@MessageListAct.hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }
}
