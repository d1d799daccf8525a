/*
 * Sends user feedback made of a type chosen from a server list, required text, and up to six
 * optional photos, with a toolbar link to the user's earlier feedback. Types load on the first tap
 * of the type field and are kept for later taps. Submitting checks the text, uploads the photos
 * one after another, each next upload starting from the previous success, and then posts the form
 * with the joined image ids. The screen closes when the post succeeds.
 */
package com.wt.gx.ui.user.act

import android.Manifest
import android.app.Activity
import android.content.Intent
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

import kotlinx.android.synthetic.main.act_user_feedback.*

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 意见反馈
 */
class UserFeedbackAct : ProAct(), BGASortableNinePhotoLayout.Delegate {

    /**
     * Checked before the picker opens; any that are missing are requested through EasyPermissions.
     */
    private val permissionsGroup = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    private val RC_CHOOSE_PHOTO = 1
    /**
     * Empty until loaded; dialog positions index into it.
     */
    var mTypeList: List<BrandResp> = ArrayList()
    /**
     * Stays 0 until a type is picked, and is sent as 0 if none is chosen.
     */
    var mTypeId = 0
    /**
     * Comma-joined ids built by onUploadImgAction and sent as imgarr.
     */
    var mSelectImgIds = ""

    override fun getLayoutId(): Int {
        return R.layout.act_user_feedback
    }

    override fun initView() {
        setTitle("意见反馈")
        setRightTextView("我的反馈")
        snpl_photos.setMaxItemCount(6)
        snpl_photos.setEditable(true)
        snpl_photos.setPlusEnable(true)
        snpl_photos.setDelegate(this)
    }

    override fun initListener() {
        toolbarRightText!!.setOnClickListener {
            onIntent(UserFeedbackListAct::class.java)
        }
        text_type.setOnClickListener {
            // The types are fetched on the first tap and the picker opens when they arrive.
            if (mTypeList.isEmpty()) {
                onLoadTypeListAction()
            } else {
                showTypeDialog()
            }
        }
        text_submit.setOnClickListener {
            // Only blank content is rejected here; the type and the photos are not checked.
            if (edit_content.text.toString().trim().isEmpty()) {
                showToast("请输入反馈内容")
                return@setOnClickListener
            }
            // Reset on each submit so that ids from an earlier attempt are not kept.
            mSelectImgIds = ""
            // Stays up through the uploads and is hidden when the feedback request finishes.
            showLoading("", false, true)
            onUploadImgAction(0)
        }
    }

    override fun initData() {

    }

    private fun showTypeDialog() {
        val dialog = ConstellationDialog(getContext(), object : ConstellationDialog.OnClick {
            override fun click(position: Int) {
                // Positions follow mTypeList order, since the titles are mapped from it.
                mTypeId = mTypeList[position].id
                text_type.text = mTypeList[position].title
            }
        })
        dialog.show()
        dialog.setTipsTitle("反馈类型")
        dialog.setDataList(mTypeList.map { it.title })
    }

    private fun onLoadTypeListAction() {
        showLoading("")
        onRequestAction(HttpUrls.USER_FEEDBACK_TYPE_URL, HttpUrls.getRequestBody(null), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val data = JSONObject(response).getString("data")
                // A JSON null in data gives an empty list, so the dialog stays closed and the next
                // tap fetches again.
                mTypeList = Gson().fromJson(data, object : TypeToken<List<BrandResp>>() {}.type) ?: ArrayList()
                if (mTypeList.isNotEmpty()) showTypeDialog()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    /**
     * Uploads the photos one by one, collecting the returned ids as "12,34", then submits.
     */
    private fun onUploadImgAction(index: Int) {
        val photos = snpl_photos.data
        // With no photos this is true for index 0, so the form goes out at once with an empty
        // imgarr.
        if (index >= photos.size) {
            onSubmitAction()
            return
        }
        onRequestUploadIMGAction(photos[index], "file", object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val id = JSONObject(response).getJSONObject("data").getString("id")
                mSelectImgIds += if (mSelectImgIds.isEmpty()) id else ",$id"
                // Sequential: the next upload begins only after this one succeeds, which keeps the
                // ids in grid order.
                onUploadImgAction(index + 1)
            }

            override fun onRequestFinish() {
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    private fun onSubmitAction() {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        // Sends the picked type's id, not its title.
        map["type_id"] = mTypeId.toString()
        map["content"] = edit_content.text.toString().trim()
        map["imgarr"] = mSelectImgIds
        onRequestAction(HttpUrls.USER_FEEDBACK_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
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
        // Drops the tapped photo; the upload order follows the grid at submit time.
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
            // RESULT_OK from the picker always carries the chosen paths.
            snpl_photos.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data))
        }
    }
}
