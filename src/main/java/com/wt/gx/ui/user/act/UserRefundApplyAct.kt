/*
 * Collects a refund remark and up to six photos, uploads the photos one at a time, then posts the
 * refund application with the ids the server returned for them. A submit tap checks the order id
 * and remark, resets mIndex and mSelectImgIds, and starts onUploadImgAction at index 0. Each
 * successful upload appends an id and calls the method again for the next index; past the last
 * photo it calls onApplyAction. Photos arrive through PhotoDialog, a permission check and the
 * picker or preview activity, and onActivityResult merges them into snpl_photos and refreshes the
 * count label.
 */
package com.wt.gx.ui.user.act

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.app.Activity

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity

import com.valtavia.library.utils.dialog.PhotoDialog
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.BaseSDPath
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.shop.act.order.OrderRefundApplySuccssAct
import com.wt.gx.utils.bga.BGAPhotoPickerActivity
import com.wt.gx.utils.bga.BGASortableNinePhotoLayout

import java.io.File

import kotlinx.android.synthetic.main.act_user_refund_apply.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

class UserRefundApplyAct : ProAct(), BGASortableNinePhotoLayout.Delegate, PhotoDialog.OnClick {

    /**
     * Index of the photo being uploaded; it advances only after a 200 response, so it is shared
     * between the upload callbacks and the next recursive call.
     */
    private var mIndex = 0
    /**
     * Created on the first tap of the add tile and reused afterwards.
     */
    var mPhotoDialog: PhotoDialog? = null
    /**
     * The camera path and the album path both require all three permissions before they open the
     * picker.
     */
    private val permissionsGroup = arrayOf<String>(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * These request codes route results in onActivityResult: picker results use RC_CHOOSE_PHOTO
     * and preview results use RC_PHOTO_PREVIEW.
     */
    private val RC_CHOOSE_PHOTO = 0x1
    private val RC_PHOTO_PREVIEW = 0x2
    /**
     * Comma-joined upload ids; for example it holds "12,15," during the upload chain and "12,15"
     * once the trailing comma is cut off.
     */
    var mSelectImgIds = ""
    var mRefundType = -1

    override fun getLayoutId(): Int {
        return R.layout.act_user_refund_apply
    }

    override fun initView() {
        setTitle("申请退款")
        initBGASortableNinePhotoLayout()
    }

    override fun initListener() {
        text_submit_apply.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                if (getRefundApplyId() == 0) {
                    showToast("订单有误")
                    return
                }
                if (getEditRefundRemark().isEmpty()) {
                    showToast("请输入退款说明")
                    return
                }
                // Resetting here keeps a second submit from appending ids to those left over from
                // an earlier attempt.
                mIndex = 0
                mSelectImgIds = ""
                onUploadImgAction(0)
            }

        })
        // While the remark text can scroll, the parent is told not to steal the gesture, and
        // ACTION_UP releases it again; returning false leaves normal EditText handling intact.
        edit_remark.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (view.id == R.id.edit_remark) {
                    if (canVerticalScroll(edit_remark)) {
                        view.parent.requestDisallowInterceptTouchEvent(true)
                    }
                }
                if (event.action == MotionEvent.ACTION_UP) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
                return false
            }

        })
    }

    /**
     * Compares the laid-out text height with the visible height inside the compound padding; for
     * example, a layout of 600 in a 400 view with 20 and 20 padding gives an extent of 360 and a
     * difference of 240.
     */
    fun canVerticalScroll(editText: EditText): Boolean {
        //滚动的距离
        val scrollY: Int = editText.scrollY
        //控件内容的总高度
        val scrollRange: Int = editText.layout.height
        //控件实际显示的高度
        val scrollExtent: Int = (editText.height - editText.compoundPaddingTop
                - editText.compoundPaddingBottom)
        //控件内容总高度与实际显示高度的差值
        val scrollDifference: Int = scrollRange - scrollExtent
        // A zero difference means nothing to scroll; with scrollY 0 and a difference of 240, the
        // check 0 < 239 yields true, while shorter text gives a negative difference and false.
        return if (scrollDifference == 0) {
            false
        } else scrollY > 0 || scrollY < scrollDifference - 1
    }

    override fun initData() {
        // The price string comes from the intent extras and is shown with a yuan sign after
        // stringToFormat.
        text_refund_price.text = "¥"+stringToFormat(getRefundPrice())
    }

    private fun initBGASortableNinePhotoLayout() {
        // Six matches the "/6" that each count label update writes.
        snpl_photos.setMaxItemCount(6)
        snpl_photos.setEditable(true)
        snpl_photos.setPlusEnable(true)
        snpl_photos.setSortable(true)
        snpl_photos.setDelegate(this)
    }

    fun getRefundPrice(): String {
        // Without extras, the price is "", the type is 0 and the apply id is 0; if extras exist
        // but lack the type key, the type is -1, and only -1 is rejected in onApplyAction.
        val bundle = intent.extras ?: return ""
        return bundle.getString("refundPrice", "")
    }
    fun getRefundType(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("refundType", -1)
    }
    fun getRefundApplyId(): Int {
        val bundle = intent.extras ?: return 0
        return bundle.getInt("refundApplyId", 0)
    }
    fun getEditRefundRemark(): String {
        return edit_remark.text.toString().trim()
    }

    /**
     * 上传图片
     */
    private fun onUploadImgAction(index: Int) {
        // Base case: once the index passes the last photo, the ids are finished and the
        // application is sent; with no photos this happens at once and imgarr is empty.
        val photoFile = snpl_photos.data
        if (index >= photoFile.size) {
            if (!(mSelectImgIds.isEmpty())) mSelectImgIds = mSelectImgIds.substring(
                0, mSelectImgIds.length - 1
            )
            HHLog.w("传完了：$mSelectImgIds")
            onApplyAction()
            return
        }
        val path = snpl_photos.data[index]
        HHLog.w("上传图片：$index>>>$path")
        showLoading("", false, true)
        // Each photo path is sent under the form field name "file"; the next upload starts only
        // from inside the success callback, so uploads never overlap.
        onRequestUploadIMGAction(path, "file", object : IRequestCallback {
            // The upload call does not hide the loading. A failed upload (an error or a code other
            // than 200) leaves mIndex at this index and ends the chain, so its loading ends here.
            override fun onRequestFinish() {
                if (mIndex == index) hideLoading()
            }

            override fun onRequestSuccess(msg: String, response: String) {
                val json = JSONObject(response)
                val code = json.getInt("code")
                // A code other than 200 neither appends an id nor recurses, so the chain stops
                // without sending the application.
                if (code == 200) {
                    val dataJSON = json.getJSONObject("data")
                    mSelectImgIds += dataJSON.getString("id") + ","
                    mIndex += 1
                    onUploadImgAction(mIndex)
                }
            }

            override fun onRequestError(response: String) {
            }
        }
        )
    }

    private fun onApplyAction() {
        // The type is checked only here, after every photo has already been uploaded.
        if (getRefundType() == -1) {
            showToast("退款类型有误")
            return
        }
        showLoading("")
        val map: MutableMap<String, String> = mutableMapOf()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = getRefundType().toString()
        map["order_id"] = getRefundApplyId().toString()
        map["remark"] = getEditRefundRemark()
        map["imgarr"] = mSelectImgIds
        onRequestAction(HttpUrls.TEACHER_REFUND_APPLY_URL,
            HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val json = JSONObject(response)
                    // optInt yields 0 when data is missing or not an integer, and that 0 is passed
                    // on as orderId.
                    val orderId = json.optInt("data")
                    showToast(msg)
                    val bundle = Bundle()
                    bundle.putInt("orderId", orderId)
                    bundle.putInt("refundType", getRefundType())
                    onIntent(OrderRefundApplySuccssAct::class.java, bundle)
                    closeActivity(UserRefundDetailsAct::class.java)

                    // This screen finishes 500 ms after the success screen is started, not at the
                    // same moment.
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            finish()
                        }
                    }, 500)
                }

                override fun onRequestError(response: String) {
                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            }
        )
    }

    /**
     * Each tap on the add tile shows the same dialog; its choice comes back through click.
     */
    override fun onClickAddNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        models: kotlin.collections.ArrayList<String>?
    ) {
        if (mPhotoDialog == null) {
            mPhotoDialog = PhotoDialog(getContext(), this)
            mPhotoDialog!!.setCanceledOnTouchOutside(true)
        }
        mPhotoDialog!!.show()
    }

    override fun onClickDeleteNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: kotlin.collections.ArrayList<String>?
    ) {
        // The label is refreshed after each removal so it tracks itemCount.
        snpl_photos.removeItem(position)
        text_img_count.text = "上传图片(" + snpl_photos.itemCount + "/6)"
    }

    override fun onClickNinePhotoItem(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        view: View?,
        position: Int,
        model: String?,
        models: kotlin.collections.ArrayList<String>?
    ) {
        // The current list is passed as both the preview set and the selected set, so photos
        // deselected in the preview drop out when RC_PHOTO_PREVIEW returns.
        startActivityForResult(
            BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(snpl_photos.maxItemCount) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转到预览图片界面
                .build(),
            RC_PHOTO_PREVIEW
        )
    }

    override fun onNinePhotoItemExchanged(
        sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
        fromPosition: Int,
        toPosition: Int,
        models: kotlin.collections.ArrayList<String>?
    ) {

    }

    /**
     * The dialog is dismissed before the permission check; if permissions are missing, the request
     * code chosen here decides what onPermissionsGranted opens.
     */
    override fun click(view: View) {
        if (view.id == R.id.text_camera) {
            mPhotoDialog!!.dismiss()
            if (hasPermissions(*permissionsGroup)) {
                showTakePhoto()
            } else {
                EasyPermissions.requestPermissions(
                    this, "玩转梅河口申请打开相机权限", 6666, *permissionsGroup
                )
            }
        } else if (view.id == R.id.text_photo) {
            mPhotoDialog!!.dismiss()
            if (hasPermissions(*permissionsGroup)) {
                choosePhoto()
            } else {
                EasyPermissions.requestPermissions(
                    this, "玩转梅河口申请打开相册权限", 1111, *permissionsGroup
                )
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // 6666 comes from the camera button and 1111 from the album button.
        if (requestCode == 6666) {
            showTakePhoto()
        } else if (requestCode == 1111) {
            choosePhoto()
        }
    }

    fun showTakePhoto() {
        // 拍照后照片的存放目录
        val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        // Only the remaining slots can be chosen; for example, with a maximum of 6 and 2 photos
        // present, maxChooseCount is 4. takePhotoAction(true) is set only on this path, not in
        // choosePhoto.
        startActivityForResult(
            BGAPhotoPickerActivity.IntentBuilder(getContext())
                .cameraFileDir(takePhotoDir)
                .maxChooseCount(snpl_photos.getMaxItemCount() - snpl_photos!!.getItemCount())
                .selectedPhotos(null)
                .pauseOnScroll(false)
                .takePhotoAction(true)
                .build(),
            RC_CHOOSE_PHOTO
        )
    }

    fun choosePhoto() {
        val takePhotoDir = File(BaseSDPath.BASE_ALBUM_IMG_PATH)
        startActivityForResult(
            BGAPhotoPickerActivity.IntentBuilder(this)
                .cameraFileDir(takePhotoDir)
                .maxChooseCount(snpl_photos.getMaxItemCount() - snpl_photos!!.getItemCount())
                .selectedPhotos(null)
                .pauseOnScroll(false)
                .build(),
            RC_CHOOSE_PHOTO
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Picker results are added only with RESULT_OK, but the preview branch runs for any result
        // code and replaces the whole grid with the preview's selection.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
            text_img_count.text = "上传图片(" + snpl_photos.itemCount + "/6)"
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            snpl_photos.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data))
            text_img_count.text = "上传图片(" + snpl_photos.itemCount + "/6)"
        }
    }
}
