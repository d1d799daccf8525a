/*
 * Shows a paged list of coupons fetched from the server and lets a logged-in user claim, share or
 * open the invite page from each one. Pull-to-refresh resets mPage to 1 and load-more increments
 * it; both then call loadDataListAction, whose success callback passes the parsed list to setList.
 * setList uses mPage to decide whether to replace the adapter data or append to it. Claiming a
 * coupon posts its id and, on success, reloads from page 1 so the received state comes back from
 * the server. The optional couponType extra narrows the list request when it is not empty.
 */
package com.wt.gx.ui.user.act

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CouponInfo
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.adapter.CouponListAdapter
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.recyclerview.LinearSpacingItemDecoration
import com.wt.gx.utils.share.WXShare

import kotlinx.android.synthetic.main.include_recyclerview_list.*

import org.json.JSONObject

/**
 * 优惠券
 */
class CouponListAct : ProAct() {

    /**
     * Created in initRecyclerView. The click handler and setList dereference it with !!, so they
     * depend on initView having run first.
     */
    var mAdapter: CouponListAdapter? = null
    /**
     * Page number sent to the server. A value of 1 means the list is replaced rather than
     * appended; the refresh, load-more and post-claim paths are what change it.
     */
    var mPage = 1

    /**
     * 优惠券类型
     */
    val couponType: String
        get() {
            // With no extras or no couponType key the result is an empty string, which
            // loadDataListAction treats as no type filter.
            val bundle = intent.extras ?: return ""
            return bundle.getString("couponType", "") ?: ""
        }

    override fun getLayoutId(): Int {
        return R.layout.include_recyclerview_list
    }

    override fun initData() {
        // The loading indicator shown here is hidden in the list request's onRequestFinish.
        showLoading("")
        mPage = 1
        loadDataListAction()
    }

    override fun initView() {
        setTitle("领券中心")
        initRefreshView()
        initRecyclerView()
        base_empty_text.text = "暂无内容"
    }

    override fun initListener() {
    }

    private fun initRefreshView() {
        smartRefreshLayout.setBackgroundColor(Color.parseColor("#FFFFFF"))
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
        // Both gaps are converted from dp to pixels before being handed to the item decoration.
        val space = Apps.dp2px(4.toFloat())
        val ptb = Apps.dp2px(10.toFloat())
        recyclerView.addItemDecoration(LinearSpacingItemDecoration(space, space, ptb, ptb))

        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = CouponListAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        // Checks run in this order: login first, then type 2 coupons go to WeChat sharing, then
        // already-received coupons, and only the rest are claimed. Example: c_type 1 with is_get 0
        // falls through to onReceiveCouponAction with that coupon's id.
        mAdapter!!.setOnItemChildClickListener { parent, view, position ->
            val info = mAdapter!!.data[position]
            if (!isValidaLogin()) return@setOnItemChildClickListener

            if (info.c_type == 2) {
                // Sharing goes through WeChat, so without the app installed only a tip dialog
                // appears.
                if (!WXPayUtils.isWxAppInstalled(getContext()))
                    showErrorDialog()
                else
                    showShareDialog(info.share_url)
                return@setOnItemChildClickListener
            }

            // A received coupon labelled "邀请好友" (get_type other than 1 and 3) opens the invite
            // page; any other received coupon does nothing on click.
            if (info.is_get == 1) {
                if (info.get_type != 1 && info.get_type != 3)
                    onIntent(UserAct::class.java, Bundle().apply { putInt("showType", 9) })
                return@setOnItemChildClickListener
            }
            onReceiveCouponAction(info.id)
        }
    }

    fun setList(list: List<CouponInfo>) {
        // An empty page stops further load-more; on page 1 it also switches to the empty layout.
        if (list.size == 0) smartRefreshLayout.finishLoadMoreWithNoMoreData()
        // Example: a refresh sets mPage to 1, so a 20-item result replaces the adapter data. A
        // later load-more with mPage 2 appends through addMoreData instead and leaves the empty
        // view as it was.
        if (mPage == 1) {
            if (list.size == 0) {
                base_empty_layout.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                base_empty_layout.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                mAdapter!!.data = list
            }
        } else {
            mAdapter!!.addMoreData(list)
        }
    }


    fun showErrorDialog() {
        TipsDialog(getContext()).apply {
            show()
            setTipsTitle("温馨提示")
            setTips("请先下载微信APP，才能分享到微信！")
        }
    }

    /**
     * 展示分享对话框
     */
    fun showShareDialog(shareUrl: String) {
        ShareDialog(getContext(), object : ShareDialog.OnClick {
            override fun click(view: View?) {
                val shareTitle = resources.getString(R.string.app_name)
                //加载图片
                val bmp = BitmapFactory.decodeResource(resources, R.mipmap.pic_coupon_share_icon)
                //压缩图片
                val thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true)
                bmp.recycle()

                val ws = WXShare(getContext())
                // Tapping wechat_layout shares to a chat with the app name as title and the
                // thumbnail. Any other view in the dialog shares to the timeline with no
                // description and no thumbnail.
                if (view!!.id == R.id.wechat_layout) {
                    ws.shareWXSessionAction(shareTitle, "邀你一起推开神秘学的大门", shareUrl, thumbBmp)
                } else {
                    ws.shareWXTimelineAction("让你的人生迅速开挂", "", shareUrl, null)
                }
            }
        }).show()
    }

    /**
     * 加载数据列表
     */
    fun loadDataListAction() {
        val params = hashMapOf<String, String>().apply {
            put("uid", getUId().toString())
            put("token", getToken())
            put("page", mPage.toString())
            // Twenty items per page. The type filter is added only when couponType is not empty.
            put("num", "20")
            val type = couponType
            if (type.isNotEmpty()) put("type", type)
        }

        onRequestAction(HttpUrls.COUPON_LIST_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The coupon array sits under the response's data key. A missing key gives an
                // empty string, for which Gson returns null, and the fallback empty list then lets
                // setList show the empty state.
                val jsonStr = JSONObject(response).optString("data")
                val list = Gson().fromJson<ArrayList<CouponInfo>>(jsonStr, CouponInfoListTypeToken().type) ?: ArrayList()
                setList(list)
            }

            override fun onRequestError(response: String) {
            }

            // Stops the loading indicator and both the refresh and load-more animations, whichever
            // of them started this request.
            override fun onRequestFinish() {
                hideLoading()
                smartRefreshLayout.finishRefresh()
                smartRefreshLayout.finishLoadMore()
            }
        })
    }

    /**
     * 领券
     */
    private fun onReceiveCouponAction(couponId: Int) {
        showLoading("")
        val params = hashMapOf<String, String>().apply {
            put("uid", getUId().toString())
            put("token", getToken())
            put("coupon_id", couponId.toString())
        }

        onRequestAction(HttpUrls.COUPON_RECEIVE_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // After a successful claim the list reloads from page 1, so the coupon's new
                // received state comes from the server rather than being patched locally.
                mPage = 1
                loadDataListAction()
            }

            override fun onRequestError(response: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }
}
