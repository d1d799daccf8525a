/*
 * Shows the user's coupons in pages of groups, where each group is a claim date above a nested
 * list of coupons. Refreshing, first becoming visible with an empty list, and returning from the
 * coupon center all reset mPage to 1 and call loadDataListAction. Load-more raises mPage instead.
 * The request callback parses the response's data field through CouponListTypeToken and passes the
 * result to setList, which either replaces or appends the rows. Tapping a coupon's status button
 * calls goToUse, which either opens a WeChat share dialog or ends the host activity with a tab
 * choice for its caller.
 */
package com.wt.gx.ui.user.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import cn.bingoogolapple.baseadapter.BGAViewHolderHelper

import com.google.gson.Gson
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CouponInfo
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.CouponListAct
import com.wt.gx.ui.user.adapter.CouponListAdapter
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

class UserCouponFragment : ProFragment() {

    /**
     * Created in initRecyclerView, so every !! use elsewhere needs initView to have run first.
     */
    var mAdapter: ItemAdapter? = null
    /**
     * The page to ask for next: set to 1 on refresh, raised on load-more, and lowered again when a
     * load-more fails.
     */
    var mPage = 1

    override fun initView() {
        setTitle("优惠券")
        setRightTextView("领券中心")
        toolbarRightText.setTextColor(Color.parseColor("#040404"))
        initRefreshView()
        initRecyclerView()

        // The shared empty layout has no text of its own, so it is set here for this list.
        val emptyTextView: MediumTextView = requireView().findViewById(R.id.base_empty_text)
        emptyTextView.text = "暂无内容"
    }

    override fun initListener() {
        // Opens the coupon center with request code 8888, which onActivityResult checks for before
        // it reloads.
        toolbarRightText.setOnClickListener {
            onIntentForResult(CouponListAct::class.java, null, 8888)
        }
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        // Loads only while the list is empty, so showing the fragment again after data has arrived
        // does not fetch again.
        if (mAdapter!!.data.size == 0){
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initData() {}

    override fun processLogic(savedInstanceState: Bundle?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads from page 1 on any result code, so coming back from the coupon center, even by
        // cancelling, refreshes the list.
        if (requestCode == 8888){
            showLoading("")
            mPage = 1
            loadDataListAction()
        }
    }

    private fun initRefreshView(){
        smartRefreshLayout.setEnableLoadMore(true)
        smartRefreshLayout.setOnRefreshListener {
            mPage = 1
            loadDataListAction()
        }
        smartRefreshLayout.setOnLoadMoreListener {
            mPage++
            loadDataListAction()
        }
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ItemAdapter(recyclerView, this)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener{
            override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                val key = mAdapter!!.data[position]
                if (!isValidaLogin()){

                }
            }
        })
    }

    fun setList(list: List<CouponBean>){
        // An empty page stops further load-more whatever the page. For example, page 3 returning
        // [] keeps pages 1 and 2 on screen and marks that there is no more data.
        if (list.size == 0){
            smartRefreshLayout.finishLoadMoreWithNoMoreData()
        }
        // Page 1 replaces the adapter data and switches between the empty view and the list, while
        // later pages are appended.
        if (mPage == 1){
            if (list.size == 0){
                base_empty_layout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            }else{
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                mAdapter!!.setData(list)
            }
        }else{
            mAdapter!!.addMoreData(list)
        }
    }

    fun goToUse(cInfo: CouponInfo){
        // A coupon with c_type 2 is shared over WeChat instead of used, so the WeChat app must be
        // installed.
        if (cInfo.c_type == 2){
            if (!WXPayUtils.isWxAppInstalled(context)){
                showErrorDialog()
                return
            }
            val shareUrl = cInfo.share_url
            showShareDialog(shareUrl)
            return
        }
        val bundle = Bundle()
        // Types 1, 2 and 3 pick the tab of the same number, type 4 picks tab 1, and any other type
        // leaves the bundle empty.
        when(cInfo.type){
            1-> bundle.putInt("showTab", 1)
            2-> bundle.putInt("showTab", 2)
            3-> bundle.putInt("showTab", 3)
            4-> bundle.putInt("showTab", 1)
        }
        val mIntent = Intent()
        mIntent.putExtras(bundle)
        // The host must be a ProAct or the cast throws; result code 6666 hands the tab choice back
        // to the activity that started it.
        val act = context as ProAct
        act.setResult(6666, mIntent)
        act.finish()
    }

    fun showErrorDialog(){
        val errorDialog = TipsDialog(context)
        errorDialog.show()
        errorDialog.setTipsTitle("温馨提示")
        errorDialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    fun showShareDialog(shareUrl: String) {
        val shareDialog = ShareDialog(context, object : ShareDialog.OnClick {
            override fun click(v: View?) {
                val title = resources.getString(R.string.app_name)    //设置分享在微信显示的标题
                //设置缩略图
                val bmp = BitmapFactory.decodeResource(resources, R.mipmap.pic_coupon_share_icon)
                // The thumbnail is scaled to 150 by 150, and the full-size bitmap is freed once
                // the copy exists.
                val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
                bmp.recycle()

                val wxShare = WXShare(context)
                // wechat_layout shares to a chat session with a thumbnail. Any other button shares to the
                // timeline with no thumbnail.
                if (v!!.id == R.id.wechat_layout){
                    wxShare.shareWXSessionAction(title, "邀你一起推开神秘学的大门", shareUrl, thumbBmp)
                }else{
                    wxShare.shareWXTimelineAction("让你的人生迅速开挂", "", shareUrl, null)
                }
            }
        })
        shareDialog.show()
    }

    fun loadDataListAction(){
        val param = HashMap<String, String>()
        param["uid"] = getUId().toString()
        param["token"] = getToken()
        param["page"] = mPage.toString()
        // Each request asks for 20 groups from the page held in mPage.
        param["num"] = "20"
        onRequestAction(HttpUrls.COUPON_MINE_URL, HttpUrls.getRequestBody(param), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                // The coupon groups sit under the response's data field, which is read as a JSON
                // string.
                val json = JSONObject(response)
                val data = json.optString("data")
                val gson = Gson()
                var list = gson.fromJson<List<CouponBean>>(data, CouponListTypeToken().type)
                // Gson returns null for an empty data string, and an empty list instead lets
                // setList show the empty state or stop load-more.
                if (list == null) list = ArrayList()
                setList(list)
            }

            // A failed load-more gives its page back, so the next load-more asks for it again.
            override fun onRequestError(response: String) {
                if (mPage > 1) mPage--
            }

            override fun onRequestFinish() {
                // Both indicators are finished, whichever one started the request, and on both
                // success and error.
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }

    class ItemAdapter(recyclerView: RecyclerView?, fragment: UserCouponFragment) :
        BGARecyclerViewAdapter<CouponBean>(recyclerView, R.layout.item_coupon_brand) {
        /**
         * Back-reference used to route nested coupon clicks to goToUse.
         */
        var mCurtFragment = fragment

        override fun setItemChildListener(helper: BGAViewHolderHelper, viewType: Int) {
            // Registering itemLayout is what lets its clicks reach the listener set in
            // initRecyclerView.
            helper.setItemChildClickListener(R.id.itemLayout)
        }

        override fun fillData(helper: BGAViewHolderHelper, position: Int, model: CouponBean) {
            helper.setText(R.id.text_create_date, "领取日期："+model.get_time)

            // A fresh CouponListAdapter and listener are attached on every bind, so a recycled row
            // never keeps the previous group's coupons.
            val rv_list: RecyclerView = helper.getView(R.id.rv_list) as RecyclerView
            rv_list.layoutManager = LinearLayoutManager(mContext)
            val adapter = CouponListAdapter(rv_list)
            adapter.isMyCoupon = true
            rv_list.adapter = adapter
            rv_list.itemAnimator = DefaultItemAnimator()
            adapter.setOnItemChildClickListener(object : BGAOnItemChildClickListener{
                override fun onItemChildClick(parent: ViewGroup, childView: View, position: Int) {
                    val couponInfo = adapter.data[position]
                    // Only clicks on the text_status child act; the nested adapter's row index
                    // picks the coupon.
                    if(childView.id == R.id.text_status){
                        //去使用
                        mCurtFragment.goToUse(couponInfo)
                    }
                }
            })

            adapter.setData(model.son_list)
        }
    }

    /**
     * One group from the data array: its claim time and the coupons claimed then, both filled in
     * by Gson from the response.
     */
    class CouponBean(){
        val get_time = ""
        var son_list: List<CouponInfo>? = null
            private set
    }
}
