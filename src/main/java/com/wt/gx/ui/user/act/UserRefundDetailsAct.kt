/*
 * Shows the details of one refund request: it reads the refund id from the launching intent, posts
 * it with the user id and token, and fills the screen from the returned data object. The scroll
 * content stays hidden until a successful response arrives. Inside the success callback the order
 * matters: the check status is stored first, then the timeline, the detail fields and the
 * status-dependent views are filled, then the photos. Cancelling a refund, or returning with
 * request code 8888, runs the same load again, so the whole screen is rebuilt from fresh data each
 * time.
 */
package com.wt.gx.ui.user.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.http.bean.ImgResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.order.OrderRefundTimeAdapter
import com.wt.gx.utils.CallPhoneUtil
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout
import com.wt.gx.utils.dialog.TipsDialog

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * The activity is the delegate for the photo grid, but only taps that preview photos do anything;
 * adding, deleting and reordering are left empty.
 */
class UserRefundDetailsAct : ProAct(), BGASortableNinePhotoLayout.Delegate {

    /**
     * Created once in initOrderTimeRecyclerView and later given the timeline rows built from each
     * response.
     */
    var mTimeAdapter: OrderRefundTimeAdapter? = null
    /**
     * The last loaded data object. The buttons and setRefundOrderStatus read it with !!, so they
     * expect a load to have finished first.
     */
    var mDetailsObj: JSONObject? = null
    /**
     * Holds check_status from the last response and stays -1 until then. The code's comments give
     * 1 as waiting for review, 2 as success, 3 as refused and 4 as cancelled.
     */
    var mOrderStatus: Int = -1
    var mTipsDialog: TipsDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.act_user_refund_details
    }

    override fun initView() {
        setTitle("退款详情")
        initRefreshLayout()
        initOrderTimeRecyclerView()
        // The content is hidden until onLoadOrderDetailsAction gets a non-null data object, so
        // empty fields never show.
        findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.GONE
        //提示对话框
        mTipsDialog = TipsDialog(getContext())
    }

    override fun initListener() {
        //撤销退款
        findViewById<MediumTextView>(R.id.text_fun_cancel_refund).setOnClickListener {
            // The same dialog instance is reused, so each tap replaces its click listener rather
            // than adding another one.
            mTipsDialog!!.show()
            mTipsDialog!!.setTipsTitle("温馨提示")
            mTipsDialog!!.setTips("确定要撤销退款吗？")
            mTipsDialog!!.setOnClickListener(object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if (view!!.id == R.id.tv_confirm) {
                        // The confirm button sends the loaded object's id as the refund_id to
                        // cancel. Any other button does nothing here.
                        onCancelOrderRefundAction(mDetailsObj!!.optInt("id"))
                    }
                }
            })
        }
        //申请退款
        findViewById<MediumTextView>(R.id.text_fun_apply_refund).setOnClickListener {
            val bundle = Bundle()
            // Passes the loaded type, apply_price and order_id on so the apply screen starts from
            // this refund's values.
            bundle.putInt("refundType", mDetailsObj!!.optInt("type"))
            bundle.putString("refundPrice", mDetailsObj!!.optString("apply_price"))
            bundle.putInt("refundApplyId", mDetailsObj!!.optInt("order_id"))
            onIntent(UserRefundApplyAct::class.java, bundle)
        }
    }

    override fun initData() {
        // Only the first load shows the loading view. Pull-to-refresh calls
        // onLoadOrderDetailsAction directly, and onRequestFinish hides the loading view either
        // way.
        showLoading("")
        onLoadOrderDetailsAction()
    }

    private fun initRefreshLayout() {
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(it: RefreshLayout) {
                    onLoadOrderDetailsAction()
                }
            })
        // There is no paging, so a load-more gesture is simply closed at once.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore(it: RefreshLayout) {
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishLoadMore()
                }
            })
    }

    fun initOrderTimeRecyclerView() {
        val layoutManager = LinearLayoutManager(getContext())
        // The list sits inside the NestedScrollView, so its own nested scrolling is off and the
        // outer view does the scrolling.
        findViewById<RecyclerView>(R.id.rv_time_list).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv_time_list).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.rv_time_list).isFocusableInTouchMode = false
        layoutManager.setSmoothScrollbarEnabled(true)
        findViewById<RecyclerView>(R.id.rv_time_list).layoutManager = layoutManager
        mTimeAdapter = OrderRefundTimeAdapter(findViewById(R.id.rv_time_list))
        findViewById<RecyclerView>(R.id.rv_time_list).adapter = mTimeAdapter
        findViewById<RecyclerView>(R.id.rv_time_list).itemAnimator = DefaultItemAnimator()
    }

    fun getOrderId(): Int {
        // Returns 0 when there are no extras or no orderId key, and onLoadOrderDetailsAction
        // treats 0 as invalid.
        val bundle = intent.extras ?: return 0
        return bundle.getInt("orderId", 0)
    }

    /**
     * Caches the object for the buttons and fills the text fields. It reads mOrderStatus, so the
     * status must already be stored.
     */
    private fun setOrderDetails(obj: JSONObject) {
        mDetailsObj = obj
        findViewById<RegularTextView>(R.id.text_refund_code).text = obj.optString("order_number")

        // The refund type label is fixed and ignores the response's type field.
        findViewById<RegularTextView>(R.id.text_refund_type).text = "仅退款"
        //退款成功的时候，退款金额处理
        val money: String = if (mOrderStatus == 2) {
            obj.optString("refund_price")
        } else {
            obj.optString("apply_price")
        }
        //退款金额
        findViewById<RegularTextView>(R.id.text_refund_price).text =
            "¥${stringToFormat(money)}"
        findViewById<RegularTextView>(R.id.text_refund_remark).text =
            obj.optString("remark")
        findViewById<RegularTextView>(R.id.text_remark).text =
            obj.optString("check_reason")
    }

    /**
     * Must not be called before initOrderTimeRecyclerView, because the adapter is dereferenced
     * with !!.
     */
    fun setOrderTimeList(timeList: List<BrandResp>) {
        mTimeAdapter!!.setData(timeList)
    }

    //退款订单的状态
    fun setRefundOrderStatus(orderStatus: Int) {
        //撤销退款
        findViewById<MediumTextView>(R.id.text_fun_cancel_refund).visibility =
            View.GONE
        //申请退款
        findViewById<MediumTextView>(R.id.text_fun_apply_refund).visibility =
            View.GONE
        //退款备注
        findViewById<View>(R.id.refund_remark_line).visibility = View.GONE
        findViewById<LinearLayout>(R.id.remark_layout).visibility =
            View.GONE

        // The headline and subline come from status_info in the cached object, so setOrderDetails
        // must have run before this.
        val statusObj = mDetailsObj!!.optJSONObject("status_info")

        findViewById<BoldTextView>(R.id.text_refund_status).text =
            statusObj.optString("msg1")
        findViewById<MediumTextView>(R.id.text_refund_status_msg).text =
            statusObj.optString("msg2")

        // Only status 4 offers applying again and only status 1 offers cancelling. Status 3
        // reveals the check_reason remark. A status outside 1 to 4 keeps the reset state with the
        // default colours.
        when (orderStatus) {
            4 -> {
                //退款申请的订单，撤销了申请
                findViewById<LinearLayout>(R.id.status_layout)
                    .setBackgroundColor(Color.parseColor("#f4f4f4"))
                findViewById<BoldTextView>(R.id.text_refund_status)
                    .setTextColor(Color.parseColor("#000000"))
                //申请退款提示
                findViewById<RelativeLayout>(R.id.fun_layout).visibility =
                    View.VISIBLE
                findViewById<MediumTextView>(R.id.text_fun_apply_refund).visibility =
                    View.VISIBLE
            }
            3 -> {
                //拒绝
                findViewById<LinearLayout>(R.id.status_layout)
                    .setBackgroundColor(Color.parseColor("#f4f4f4"))
                findViewById<BoldTextView>(R.id.text_refund_status)
                    .setTextColor(Color.parseColor("#000000"))
                findViewById<View>(R.id.refund_remark_line).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.remark_layout).visibility =
                    View.VISIBLE
            }
            2 -> {
                //成功
                findViewById<LinearLayout>(R.id.status_layout)
                    .setBackgroundColor(Color.parseColor("#f4f4f4"))
                findViewById<BoldTextView>(R.id.text_refund_status)
                    .setTextColor(Color.parseColor("#b47e26"))
            }
            1 -> {
                //等待审核
                findViewById<LinearLayout>(R.id.status_layout)
                    .setBackgroundColor(Color.parseColor("#f4f4f4"))
                findViewById<BoldTextView>(R.id.text_refund_status)
                    .setTextColor(Color.parseColor("#b47e26"))
                findViewById<RelativeLayout>(R.id.fun_layout).visibility =
                    View.VISIBLE
                findViewById<MediumTextView>(R.id.text_fun_cancel_refund).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * An empty list hides the photo row and its divider. Otherwise the image URLs are copied in
     * order into the grid.
     */
    private fun setOrderTakePhoto(imgData: ArrayList<ImgResp>) {
        if (imgData.size == 0) {
            findViewById<LinearLayout>(R.id.text_refund_take_photo).visibility =
                View.GONE
            findViewById<View>(R.id.refund_take_photo_line).visibility =
                View.GONE
        } else {
            findViewById<LinearLayout>(R.id.text_refund_take_photo).visibility =
                View.VISIBLE
            findViewById<View>(R.id.refund_take_photo_line).visibility =
                View.VISIBLE

            val mImgData: ArrayList<String> = ArrayList()
            for (item in imgData) {
                mImgData.add(item.imgurl)
            }
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setData(mImgData)
            // Setting the delegate here lets taps on a photo reach onClickNinePhotoItem.
            findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).setDelegate(this)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Only the grant for request code 5555 starts the call action.
        if (requestCode == 5555) {
            onCallAction()
        }
    }

    fun onCallAction() {
        // Opens the dialer with the number returned by getKefuMobile.
        CallPhoneUtil.callPhoneToDial(getContext(), getKefuMobile())
    }

    /**
     * 订单详情
     */
    private fun onLoadOrderDetailsAction() {
        // The refund id comes from the intent, so a missing or zero id stops the load with a toast
        // and sends no request.
        if (getOrderId() == 0) {
            showToast("订单信息有误")
            return
        }
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["refund_id"] = getOrderId().toString()
        onRequestAction(
            HttpUrls.TEACHER_REFUND_DETAILS_URL, HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val obj = JSONObject(response)
                    val dataObj = obj.optJSONObject("data")
                    // With no data object the content stays hidden and only a toast is shown.
                    // onRequestFinish still ends the loading and refresh states.
                    if (dataObj == null) {
                        showToast("订单信息有误")
                        return
                    }
                    findViewById<NestedScrollView>(R.id.nestedScrollView)
                        .visibility = View.VISIBLE

                    //checkStatus
                    mOrderStatus = dataObj.optInt("check_status")

                    // The timeline always starts with the application time. Status 2, 3 or 4 adds
                    // one more row with the matching agree, refuse or undo time. For example,
                    // check_status 3 gives two rows, while status 1 gives only the application
                    // row.
                    val timeList: MutableList<BrandResp> =
                        java.util.ArrayList()

                    val resp1: BrandResp = BrandResp()
                    resp1.content = "申请退款时间"
                    resp1.create_time = dataObj.optString("create_time")

                    timeList.add(resp1)

                    when (mOrderStatus) {
                        2 -> {
                            val item: BrandResp = BrandResp()
                            item.content = "同意退款时间"
                            item.create_time = dataObj.optString("agree_time")
                            timeList.add(item)
                        }
                        3 -> {
                            val item: BrandResp = BrandResp()
                            item.content = "拒绝退款时间"
                            item.create_time = dataObj.optString("refuse_time")
                            timeList.add(item)
                        }
                        4 -> {
                            val item: BrandResp = BrandResp()
                            item.content = "撤销退款时间"
                            item.create_time = dataObj.optString("undo_time")
                            timeList.add(item)
                        }
                    }

                    // This order is required: setOrderDetails caches mDetailsObj and uses
                    // mOrderStatus, and setRefundOrderStatus then reads status_info from that
                    // cached object.
                    setOrderTimeList(timeList)
                    setOrderDetails(dataObj)
                    setRefundOrderStatus(mOrderStatus)

                    // imgarr arrives as a JSON string and is parsed into the image list. A null
                    // result becomes an empty list, which hides the photo section.
                    val mImgList = Gson().fromJson<ArrayList<ImgResp>>(
                        dataObj.optString("imgarr"),
                        object : TypeToken<List<ImgResp>>() {}.type
                    ) ?: ArrayList()
                    setOrderTakePhoto(mImgList)
                }

                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                    // Load-more is always marked as having no more data after any request, which
                    // matches the single-page screen.
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishLoadMoreWithNoMoreData()
                }

                override fun onRequestError(response: String) {}
            })
    }

    /**
     * 撤销退款
     */
    fun onCancelOrderRefundAction(applyId: Int) {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["uid"] = getUId().toString()
        params["token"] = getToken()
        params["refund_id"] = applyId.toString()
        onRequestAction(
            HttpUrls.TEACHER_REFUND_CANCEL_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                // A successful cancel shows the server message and reloads, so the status,
                // timeline and buttons switch to the cancelled state from the server's data.
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    onLoadOrderDetailsAction()
                }

                override fun onRequestError(response: String) {}
                override fun onRequestFinish() {}
            })
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // Previewed images can be saved into the album path from BaseSDPath.
        val photoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        val photoPickerPreviewBuilder = BGAPhotoPreviewActivity.IntentBuilder(mContext)
            .saveImgDir(photoDir)// 保存图片的目录

        // One photo is previewed on its own. With several photos, the whole list opens at the
        // tapped position. With none, the builder is started without photos.
        if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount == 1) {
            // 预览单张图片
            photoPickerPreviewBuilder.previewPhoto(
                findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data[0]
            )
        } else if (findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).itemCount > 1) {
            // 预览多张图片
            photoPickerPreviewBuilder
                .previewPhotos(findViewById<BGASortableNinePhotoLayout>(R.id.snpl_photos).data)// 当前预览的图片路径集合
                .currentPosition(position)// 当前预览图片的索引
        }
        mContext!!.startActivity(photoPickerPreviewBuilder.build())
    }


    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) {
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: ArrayList<String>?
    ) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 8888 triggers a fresh load when the user comes back from another screen.
        if (requestCode == 8888) {
            showLoading("")
            onLoadOrderDetailsAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels outstanding requests so their callbacks do not touch the views of a destroyed
        // activity.
        onCancelRequest()
    }
}
