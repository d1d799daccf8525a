/*
 * Lets the user rate each product of an order, write a text and attach photos, then sends every
 * rating in one request. The products come from the launching intent's "pList" extra and are shown
 * by OrderCommentAddAdapter. Clicks on a row set its rating level, open a dialog to edit its text,
 * start the photo picker or open a preview. A picker result is uploaded one image at a time by
 * onUploadImgAction, and mSelectItem and mSelectPosition record which row gets the images, so both
 * must be set before the picker starts. On submit, getCommentInfo builds the JSON payload, and an
 * empty string from it blocks the request.
 */
package com.wt.gx.ui.shop.act.order

import android.Manifest.permission
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.baseadapter.BGAOnItemChildClickListener
import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity

import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.ImgResp
import com.wt.gx.http.bean.OrderCommentItem
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.adapter.order.OrderCommentAddAdapter
import com.wt.gx.utils.bga.BGAPhotoPickerActivity
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout
import com.wt.gx.utils.dialog.OrderCommentContentDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.dialog.TipsDialogLabel

import java.io.File

import kotlinx.android.synthetic.main.act_order_comment.*

import org.json.JSONArray
import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

//发布评价
class OrderCommentAct : ProAct() {

    /**
     * Created in initOrderRecyclerView; every later use dereferences it with !!, so it must be set
     * before any listener or upload callback runs.
     */
    var mAdapter: OrderCommentAddAdapter? = null
    private var mIndex = 0
    /**
     * The row of the last add-image or preview click; each uploaded image is appended to this
     * item.
     */
    var mSelectItem: OrderCommentItem? = null

    //权限组
    private val permissionsGroups = arrayOf(
        permission.CAMERA,
        permission.WRITE_EXTERNAL_STORAGE,
        permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Request code given to startActivityForResult for the picker; onActivityResult acts only on
     * this code together with RESULT_OK.
     */
    private val RC_CHOOSE_PHOTO = 1

    private val RC_PHOTO_PREVIEW = 2

    /**
     * Adapter position of mSelectItem, used to refresh that row after a batch; -1 until a row is
     * clicked.
     */
    var mSelectPosition = -1

    /**
     * Local paths from the latest picker result; each result replaces the list rather than adding
     * to it.
     */
    var imgList: ArrayList<String> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.act_order_comment
    }

    override fun initView() {
        setTitle("发布评价")
        initOrderRecyclerView()

    }

    override fun initListener() {
        // Validation comes first; only when every row is complete does a confirm dialog appear,
        // and only its confirm button sends the request.
        btn_submit.setOnClickListener {
            val info = getCommentInfo()
            HHLog.w("评论信息：$info")
            // An empty string is getCommentInfo's sign that some row is incomplete; an order with
            // no rows gives "[]", which passes this check.
            if (info.isEmpty()) {
                val dialog = TipsDialog(getContext(), null)
                dialog.show()
                dialog.setTips("列表每个商品的评价类型和评价内容都不能为空，请填完后再提交")
                return@setOnClickListener
            }
            val dialog = TipsDialogLabel(getContext(), object : TipsDialogLabel.OnClick {
                override fun click(view: View?) {
                    // Only the tv_confirm id leads to submission; a click on any other view in the
                    // dialog does nothing here.
                    when (view!!.id) {
                        R.id.tv_confirm -> {
                            onSubmitCommentAction()
                        }
                    }
                }

            })
            dialog.show()
            dialog.setTips("提交后不可修改，请确认内容后提交")
        }
    }

    override fun initData() {
        getPermissions()

        // The list, hidden in initOrderRecyclerView, is shown 200 ms later, already scrolled to
        // its first row.
        recyclerView.postDelayed(object : Runnable {
            override fun run() {
                recyclerView.scrollToPosition(0)
                recyclerView.visibility = View.VISIBLE
            }
        }, 200)
    }

    private fun getPermissions() {
        // Asks for all three permissions at once, and only when hasPermissions reports that they
        // are not all granted.
        if (!hasPermissions(*permissionsGroups)) {
            EasyPermissions.requestPermissions(
                this,
                "请求文件读写权限",
                9999,
                *permissionsGroups
            )
        }
    }

    private fun initOrderRecyclerView() {
        recyclerView.visibility = View.GONE
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        mAdapter = OrderCommentAddAdapter(recyclerView)
        recyclerView.adapter = mAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        // Rows come from the intent extras; with no extras the list starts empty.
        mAdapter!!.setData(getProductList())

        mAdapter!!.setOnItemChildClickListener(object : BGAOnItemChildClickListener {
            override fun onItemChildClick(parent: ViewGroup?, itemView: View?, position: Int) {
                val item = mAdapter!!.data[position]
                // The three rating areas map to commentType 1, 2 and 3; the "update-item" payload
                // reaches the adapter's bind call, so the row gets a partial rebind instead of a
                // full one.
                if (itemView!!.id == R.id.good_layout) {
                    item.commentType = 1
                    mAdapter!!.notifyItemChanged(position, "update-item")
                } else if (itemView!!.id == R.id.center_layout) {
                    item.commentType = 2
                    mAdapter!!.notifyItemChanged(position, "update-item")
                } else if (itemView!!.id == R.id.bad_layout) {
                    item.commentType = 3
                    mAdapter!!.notifyItemChanged(position, "update-item")
                } else if (itemView!!.id == R.id.text_content) {
                    // The dialog is filled with the current remark after show(); its callback
                    // stores the new text and refreshes only this row.
                    val dialog = OrderCommentContentDialog(getContext(), object : OrderCommentContentDialog.OnClick {
                        override fun click(msg: String?) {
                            item.commentRemark = msg
                            mAdapter!!.notifyItemChanged(position, "update-item")
                        }
                    })
                    dialog.show()
                    dialog.setShowEditText(item.commentRemark)
                }
            }
        })
        mAdapter!!.setOnChildItemClickListener(object : OrderCommentAddAdapter.IChildItemListener {

            override fun onAddImgClick(
                snplPhotos: BGASortableNinePhotoLayout,
                position: Int,
                item: OrderCommentItem
            ) {
                // The picker result does not say which row asked for it, so the row and its
                // position are stored before launching.
                mSelectItem = item
                mSelectPosition = position
                getPermissions()
                val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
                val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(getContext())
                    .cameraFileDir(takePhotoDir)
                    .maxChooseCount(snplPhotos.maxItemCount - snplPhotos.itemCount)
                    .selectedPhotos(null)
                    .pauseOnScroll(false)
                    .build()
                startActivityForResult(photoPickerIntent, RC_CHOOSE_PHOTO)
            }

            override fun onPreViewClick(
                snplPhotos: BGASortableNinePhotoLayout,
                position: Int,
                item: OrderCommentItem
            ) {
                mSelectItem = item
                mSelectPosition = position
                val photoPickerPreviewIntent = BGAPhotoPreviewActivity.IntentBuilder(mContext)
                    .saveImgDir(null) // 保存图片的目录，如果传 null，则没有保存图片功能
                // One photo uses the single-photo preview; several use the list preview, opened at
                // the clicked position; with none, only saveImgDir is set.
                if (snplPhotos.itemCount == 1) {
                    photoPickerPreviewIntent.previewPhoto(snplPhotos.data.get(0)) // 当前预览的图片路径
                } else if (snplPhotos.itemCount > 1) {
                    photoPickerPreviewIntent.previewPhotos(snplPhotos.data) // 所有图片的路径集合
                        .currentPosition(position) // 当前预览图片的索引
                }
                startActivity(photoPickerPreviewIntent.build())
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_CHOOSE_PHOTO) {
                // The loading view shown here is hidden by onUploadImgAction once the batch
                // reaches its end.
                showLoading("", false, true)
                imgList = BGAPhotoPickerActivity.getSelectedPhotos(data)
                // An earlier batch that stopped midway left its index behind.
                mIndex = 0
                onUploadImgAction(0)
            }
        }
    }

    fun getOrderId(): Int {
        // Reads the "orderId" extra; it is 0 when there are no extras or the key is absent.
        return if (intent.extras == null) 0 else intent.extras!!.getInt("orderId", 0)
    }

    fun getProductList(): ArrayList<OrderCommentItem> {
        val mList = ArrayList<OrderCommentItem>()
        if (intent.extras == null) return mList
        // The cast assumes "pList" holds an ArrayList of OrderCommentItem; a missing key returns
        // the empty list.
        val products = intent.extras!!.getSerializable("pList") ?: return mList
        mList.addAll(products as ArrayList<OrderCommentItem>)
        return mList
    }

    /**
     *  获取评论信息
     */
    fun getCommentInfo(): String {
        // Builds one JSON object per row in adapter order. The first row with an empty remark or a
        // level of 0 stops the loop and makes the whole result "". For example, two rows where the
        // second has commentType 0 return "", even though the first row was valid.
        val dataList = mAdapter!!.data

        var valid = true

        val dataArray = JSONArray()
        for (i in dataList) {
            val jObj = JSONObject()
            jObj.put("return_id", i.getpId())
            val remark = i.commentRemark
            val level = i.commentType
            if (remark.isEmpty() || level == 0) {
                valid = false
                break
            }
            jObj.put("content", remark)
            // Sends whatever getImgIds returns for the row, holding the ids collected by earlier
            // uploads.
            jObj.put("imgarr", i.getImgIds())
            jObj.put("comment_type", level)
            dataArray.put(jObj)
        }
        return if (valid) dataArray.toString() else ""
    }

    /**
     *  上传图片
     */
    private fun onUploadImgAction(index: Int) {

        // Uploads run one at a time: each finished upload calls this again, and each success
        // appends to mSelectItem, so images keep their selection order. When the index reaches the
        // end of imgList, mIndex is reset to 0 so the next batch starts from the first path.
        if (index >= imgList.size) {
            //上传完毕
            HHLog.w("传完了：$mIndex")
            mIndex = 0
            // Rebinds the row that asked for the images so the new photos appear in its grid.
            mAdapter!!.notifyItemChanged(mSelectPosition, "update-item")
            hideLoading()
            return
        }
        val imgPath = imgList[index]
        HHLog.w("上传图片：$index>>>$imgPath")
        // Each image is sent under the form field name "file".
        onRequestUploadIMGAction(imgPath, "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jObject = JSONObject(response)
                // Only a code of 200 adds an image; the id from data.id is stored with the local
                // path, which the row then shows.
                if (jObject.getInt("code") == 200) {
                    val imgId = jObject.getJSONObject("data").getInt("id")
                    val item = ImgResp()
                    item.setImg_id(imgId)
                    item.setImgurl(imgPath)
                    mSelectItem!!.addImgItem(item)
                }
            }

            // Runs after a success, a network error or a non-200 answer alike, so a failed image
            // is skipped and the batch still ends. mIndex counts the images done in this batch; it
            // starts at 0, matching the first call from onActivityResult.
            override fun onRequestFinish() {
                mIndex++
                onUploadImgAction(mIndex)
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     *  发布评价
     */
    internal fun onSubmitCommentAction() {
        showLoading("")
        // The payload is rebuilt at submit time from the current rows, with uid, token, order_id
        // and comment_info.
        val map: HashMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["order_id"] = getOrderId().toString()
        map["comment_info"] = getCommentInfo()
        val body = HttpUrls.getRequestBody(map)
        onRequestAction(HttpUrls.ORDER_COMMENT_ADD_URL, body, object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // Shows the server message, opens OrderCommentSuccssAct with the same orderId,
                // then finishes so going back skips this form.
                val jObject = JSONObject(response)
                showToast(msg)
                hideLoading()

                val bundle = Bundle()
                bundle.putInt("orderId", getOrderId())
                onIntent(OrderCommentSuccssAct::class.java, bundle)
                finish()
            }

            override fun onRequestFinish() {
                // The loading view is also hidden here, so it closes whether or not the request
                // succeeded.
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
