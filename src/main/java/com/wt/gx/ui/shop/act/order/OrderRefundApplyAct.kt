/*
 * Lets the buyer apply for after-sales on a shop order line by choosing a refund type and a
 * reason, writing a remark, attaching up to six photos, and submitting. Order ids and status come
 * in the intent extras and are read through getIntValue. On open, the refundable amount is shown
 * from the "payPrice" extra and then replaced by the server's figure. Submitting uploads the
 * photos one at a time, each upload starting from the previous one's success, and only after the
 * last one sends the application with the collected ids. On success the result screen opens and
 * this screen closes.
 */
package com.wt.gx.ui.shop.act.order

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.BrandResp
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.bga.BGAPhotoPickerActivity
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout
import com.wt.gx.utils.dialog.ConstellationDialog

import java.io.File

import kotlinx.android.synthetic.main.act_order_refund_apply.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 申请售后（商城订单）
 */
class OrderRefundApplyAct : ProAct(), BGASortableNinePhotoLayout.Delegate {

    /**
     * Camera and storage permissions checked before opening the photo picker; any that are missing
     * are requested through EasyPermissions.
     */
    private val permissionsGroup = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request code for the photo picker, matched in onActivityResult.
     */
    private val RC_CHOOSE_PHOTO = 1
    /**
     * 1 仅退款, 2 退货退款.
     */
    var mRefundType = 1
    /**
     * Refund reasons from the server. The list stays empty until the first tap on the reason field
     * loads it, and dialog positions index into it.
     */
    var mReasonList: List<BrandResp> = ArrayList()
    /**
     * Comma-joined upload ids, built by onUploadImgAction and sent as imgarr.
     */
    var mSelectImgIds = ""

    override fun getLayoutId(): Int {
        return R.layout.act_order_refund_apply
    }

    override fun initView() {
        setTitle("申请退款")
        text_refund_type.text = "仅退款"
        // Caps the grid at six photos; onClickAddNinePhotoItem asks the picker only for the free
        // slots.
        snpl_photos.setMaxItemCount(6)
        snpl_photos.setEditable(true)
        snpl_photos.setPlusEnable(true)
        snpl_photos.setDelegate(this)
    }

    override fun initListener() {
        text_refund_type.setOnClickListener {
            // Order status 2 (paid, not shipped) has nothing to send back, so only a refund.
            val types = if (getIntValue("orderStatus") == 2) listOf("仅退款") else listOf("仅退款", "退货退款")
            showChooseDialog("退款类型", types) {
                // Dialog positions map to the API's type codes by adding one: position 0 gives 1
                // (仅退款) and position 1 gives 2 (退货退款). With status 2 only position 0 exists, so
                // the type stays 1.
                mRefundType = it + 1
                text_refund_type.text = types[it]
            }
        }
        text_refund_why.setOnClickListener {
            // The first tap loads the reasons, and the dialog opens when they arrive; later taps
            // reuse the loaded list.
            if (mReasonList.isEmpty()) {
                onLoadReasonListAction()
            } else {
                showReasonDialog()
            }
        }
        text_submit_apply.setOnClickListener {
            // Cleared on each submit so that a second attempt does not append to the ids from an
            // earlier one.
            mSelectImgIds = ""
            // The loading shown here stays up through all the uploads and is hidden only when the
            // apply request finishes.
            showLoading("", false, true)
            onUploadImgAction(0)
        }
    }

    override fun initData() {
        // Shown at once as a placeholder; onLoadRefundPriceAction overwrites it when the server
        // answers.
        val payPrice = intent.extras?.getDouble("payPrice", 0.0) ?: 0.0
        text_refund_price.text = "¥" + stringToFormat(payPrice.toString())
        onLoadRefundPriceAction()
    }

    /**
     * orderStatus, pId, orderId, orderListId and refundApplyId as the callers put them; 0 when absent.
     */
    fun getIntValue(key: String): Int {
        val bundle = intent.extras ?: return 0
        // Bundle.getInt gives 0 for a missing key, the same value returned when there are no
        // extras at all.
        return bundle.getInt(key, 0)
    }

    /**
     * Shared by the type and reason pickers. The position passed to onChoose is the index into
     * items, so callers index back into the same list they passed.
     */
    private fun showChooseDialog(title: String, items: List<String>, onChoose: (Int) -> Unit) {
        val dialog = ConstellationDialog(getContext(), object : ConstellationDialog.OnClick {
            override fun click(position: Int) {
                onChoose(position)
            }
        })
        dialog.show()
        dialog.setTipsTitle(title)
        dialog.setDataList(items)
    }

    private fun showReasonDialog() {
        // Titles are mapped in list order, so the chosen position indexes mReasonList directly.
        showChooseDialog("退款原因", mReasonList.map { it.title }) {
            text_refund_why.text = mReasonList[it].title
        }
    }

    private fun onLoadReasonListAction() {
        showLoading("")
        onRequestAction(HttpUrls.ORDER_REFUND_WHY_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).getString("data")
                // Gson yields null when data is JSON null. The fallback keeps an empty list, so no
                // dialog opens and the next tap fetches again.
                mReasonList = Gson().fromJson(data, object : TypeToken<List<BrandResp>>() {}.type) ?: ArrayList()
                if (mReasonList.isNotEmpty()) showReasonDialog()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * 可退金额
     */
    private fun onLoadRefundPriceAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = getIntValue("orderId").toString()
        map["order_listid"] = getIntValue("orderListId").toString()
        onRequestAction(HttpUrls.ORDER_REFUND_GET_PRICE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).getJSONObject("data")
                // Replaces the payPrice placeholder with the amount the server allows for this
                // order line.
                text_refund_price.text = "¥" + stringToFormat(data.optString("price"))
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * Uploads the photos one by one, collecting the returned ids as "12,34", then applies.
     */
    private fun onUploadImgAction(index: Int) {
        val photos = snpl_photos.data
        // Reached once every photo is uploaded. With no photos it is reached at once for index 0,
        // which sends an empty imgarr.
        if (index >= photos.size) {
            onApplyAction()
            return
        }
        onRequestUploadIMGAction(photos[index], "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val id = JSONObject(response).getJSONObject("data").getString("id")
                mSelectImgIds += if (mSelectImgIds.isEmpty()) id else ",$id"
                // The next upload starts only after this one succeeds, so the ids keep the grid's
                // order.
                onUploadImgAction(index + 1)
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    private fun onApplyAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = getIntValue("orderId").toString()
        map["order_listid"] = getIntValue("orderListId").toString()
        map["product_id"] = getIntValue("pId").toString()
        // Re-applying from a rejected or cancelled after-sale names it.
        if (getIntValue("refundApplyId") != 0) {
            map["buyafter_id"] = getIntValue("refundApplyId").toString()
        }
        map["apply_type"] = mRefundType.toString()
        // Sends the reason's displayed title, not an id.
        map["reason_type"] = text_refund_why.text.toString()
        map["content"] = edit_remark.text.toString().trim()
        map["imgarr"] = mSelectImgIds
        onRequestAction(HttpUrls.ORDER_REFUND_APPLY_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                val bundle = Bundle()
                // data is the new after-sale id, which the success screen opens with refundType -1.
                bundle.putInt("orderId", JSONObject(response).optInt("data"))
                bundle.putInt("refundType", -1)
                onIntent(OrderRefundApplySuccssAct::class.java, bundle)
                closeActivity(OrderRefundDetailsAct::class.java)
                // Finishing here means backing out of the success screen does not land on the
                // filled form.
                finish()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: ArrayList<String>?
    ) {
        if (!hasPermissions(*permissionsGroup)) {
            EasyPermissions.requestPermissions(this, "请求文件读写权限", 9999, *permissionsGroup)
        }
        startActivityForResult(
            BGAPhotoPickerActivity.IntentBuilder(getContext())
                .cameraFileDir(File(BaseSDPath.BASE_ALBUM_IMG_PATH))
                .maxChooseCount(snpl_photos.maxItemCount - snpl_photos.itemCount)
                .selectedPhotos(null)
                .pauseOnScroll(false)
                .build(),
            RC_CHOOSE_PHOTO
        )
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: ArrayList<String>?
    ) {
        // Removes the tapped photo; the upload order follows the grid as it stands at submit.
        snpl_photos.removeItem(position)
    }

    override fun onClickNinePhotoItem(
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
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            // The picker sets RESULT_OK only when it returns a choice, and then always with an
            // intent holding the paths.
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
        }
    }
}
