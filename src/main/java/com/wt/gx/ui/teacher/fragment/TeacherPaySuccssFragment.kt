/*
 * Shows a booking-success screen hosted by WXPayEntryActivity, with fixed tip text, two buttons
 * that call back into that activity, and a customer-service QR code sized to half the screen
 * width. initData fetches the user info, stores its data.kefu_ewm URL in mQrCodeUrl and loads it
 * into the image. Long-pressing the image saves that URL through SaveImageHelper, first asking for
 * storage write permission through EasyPermissions. Request code 1111 ties that request to the
 * granted and denied callbacks. Long-pressing the tip text copies a WeChat ID to the clipboard.
 */
package com.wt.gx.ui.teacher.fragment

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import cn.bingoogolapple.photopicker.widget.BGAImageView
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.weight.font.MediumTextView
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.utils.helper.SaveImageHelper
import com.wt.gx.wxapi.WXPayEntryActivity
import org.json.JSONObject
import pub.devrel.easypermissions.EasyPermissions

class TeacherPaySuccssFragment : ProFragment() {

    /**
     * Only write permission is needed, and it is checked again on every long-press of the QR
     * image.
     */
    private val permissionsGroups =
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /**
     * Set only when the user-info request succeeds, so a save attempted earlier uses this initial
     * value.
     */
    var mQrCodeUrl = ""

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_teacher_pay_success
    }

    override fun initView() {
        hideToolbar()

        val tipTitle = requireView().findViewById<MediumTextView>(R.id.text_tip_title)
        tipTitle.text = "预约成功"

        val tipMsg = requireView().findViewById<MediumTextView>(R.id.text_tip_msg)
        tipMsg.text = "请添加客服微信确认具体预约时间\n长按扫码或添加微信号：example-kefu-1\n示例小店祝您吉上加吉"

        val queryOrder = requireView().findViewById<MediumTextView>(R.id.text_query_order)
        queryOrder.text = "返回详情"

        val queryCourse = requireView().findViewById<MediumTextView>(R.id.text_query_course)
        queryCourse.text = "查看预约"

        //动态设置宽高
        val width = Apps.getPhoneWidth() / 2
        // The QR view is made square at half the screen width, for example 540 px on a 1080
        // px-wide phone. The params are assigned back so the new size is applied.
        val layoutParams: ViewGroup.LayoutParams = requireView().findViewById<BGAImageView>(R.id.img_kefu_ewm).layoutParams
        layoutParams.width = width
        layoutParams.height = width
        requireView().findViewById<BGAImageView>(R.id.img_kefu_ewm).layoutParams = layoutParams

    }

    override fun initListener() {
        // Copies the WeChat ID named in the tip text as plain text. Returning true consumes the
        // press, so no click follows it.
        requireView().findViewById<MediumTextView>(R.id.text_tip_msg).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                //获取剪贴板管理器：
                val cm = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建普通字符型ClipData
                val mClipData = ClipData.newPlainText("Label", "example-kefu-1")
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData)
                showToast("邀请码已复制到粘贴板")
                return true
            }
        })

        requireView().findViewById<MediumTextView>(R.id.text_query_order).setOnClickListener(object : View.OnClickListener {
            // The cast assumes the host activity is WXPayEntryActivity. Any other host throws
            // ClassCastException.
            override fun onClick(v: View?) {
                (context as WXPayEntryActivity).onTeacherDetailsAction()
            }
        })

        requireView().findViewById<MediumTextView>(R.id.text_query_course).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (context as WXPayEntryActivity).onQuerySubscribeAction()
            }
        })

        requireView().findViewById<BGAImageView>(R.id.img_kefu_ewm).setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {

                // Without permission, the save waits for onPermissionsGranted with code 1111,
                // which runs it once the user agrees.
                if (!hasPermissions(*permissionsGroups)) {
                    EasyPermissions.requestPermissions(this@TeacherPaySuccssFragment, "申请打开图片写入权限", 1111,
                        *permissionsGroups)
                } else {
                    SaveImageHelper(context).savePic(mQrCodeUrl)
                }


                return true
            }

        })
    }

    override fun initData() {
        // The loading indicator is cleared by the request's onRequestFinish callback.
        showLoading("")
        onLoadUserInfoAction()
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)
        // Only this fragment's own storage request shows the failure toast.
        if (requestCode == 1111) {
            showToast("二维码保存失败，请同意图片保存权限")
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        if (requestCode == 1111) {
            SaveImageHelper(context).savePic(mQrCodeUrl)
        }
    }

    /**
     * 请求用户信息，获取客服二维码
     * */
    private fun onLoadUserInfoAction() {
        val params: MutableMap<String, String> = HashMap()
        // The uid and token identify the logged-in user to USER_INFO_URL.
        params["uid"] = getUId().toString()
        params["token"] = getToken()

        onRequestAction(
            HttpUrls.USER_INFO_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(
                    msg: String,
                    response: String
                ) {
                    // The QR URL is read from data.kefu_ewm. optString gives an empty string when
                    // the key is absent.
                    val dataObj = JSONObject(response).optJSONObject("data")
                    mQrCodeUrl = dataObj.optString("kefu_ewm")
                    ImageUtil.getInstance().loadImage(context, requireView().findViewById<BGAImageView>(R.id.img_kefu_ewm), mQrCodeUrl)
                }

                // On error the QR image stays unloaded and mQrCodeUrl keeps its earlier value.
                // Only the loading indicator is cleared, in onRequestFinish.
                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {
                    hideLoading()
                }
            })
    }

}
