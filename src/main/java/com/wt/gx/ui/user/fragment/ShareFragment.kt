/*
 * Shows the user's share page: it sizes a card to the screen, fetches the invite code, QR-code
 * image and share link from HttpUrls.USER_SHARE_URL, and lets the user send that link through
 * WeChat. initView hides parent_layout, and initData shows a loading view and calls
 * loadDataAction. Its success callback reveals the layout, fills it and stores the link in
 * mShareUrl. The share button reads mShareUrl only when a target in ShareDialog is clicked, so a
 * share made before the request succeeds sends an empty link.
 */
package com.wt.gx.ui.user.fragment

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.UserInviteListAct
import com.wt.gx.utils.dialog.ShareDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.pay.wxpay.WXPayUtils
import com.wt.gx.utils.share.WXShare

import kotlinx.android.synthetic.main.fragment_share.*

import org.json.JSONObject

class ShareFragment : ProFragment() {

    /**
     * Empty until loadDataAction succeeds; the share dialog's click handler reads it at click
     * time.
     */
    var mShareUrl = ""

    override fun getRootLayoutResID(): Int = R.layout.fragment_share

    override fun initView() {
        setTitle("分享有礼")
        setRightTextView("我的邀请")
        toolbarRightText.setTextColor(Color.parseColor("#040404"))

        val viewWidth = Apps.dp2px(292f)
        val viewHeight = Apps.dp2px(435f)
        val horizontalSpaceDp = 40

        val width = Apps.getPhoneWidth() - Apps.dp2px(horizontalSpaceDp.toFloat())
        // The card keeps the 292:435 shape while filling the screen width minus 40dp. For example,
        // with dp2px giving 876, 1305 and 120 on a 1080-pixel screen, width is 960 and height is
        // 960 * 1305 / 876 = 1430 in integer division. Multiplying first keeps precision that
        // dividing first would lose.
        val height = width * viewHeight / viewWidth

        var layoutParams = scan_layout.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        scan_layout.layoutParams = layoutParams

        // Kept hidden until the share data arrives; onRequestSuccess makes it visible.
        parent_layout.visibility = View.GONE
    }

    override fun initData() {
        showLoading("")

        loadDataAction()
    }

    override fun initListener() {
        toolbarRightText.setOnClickListener {

            onIntent(UserInviteListAct::class.java)

        }

        text_share.setOnClickListener {
            val isWXAppInstalled = WXPayUtils.isWxAppInstalled(context)
            HHLog.w("是否安装微信：$isWXAppInstalled")
            // Without the WeChat app no share dialog opens; a tips dialog asks the user to install
            // it instead.
            if (isWXAppInstalled) {
                val shareDialog = ShareDialog(context, object : ShareDialog.OnClick {
                    override fun click(v: View?) {
                        val title = resources.getString(R.string.app_name)
                        val desc = "${title}欢迎您的使用"

                        val share = WXShare(context)
                        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.logo)

                        // Only wechat_layout shares to a session; any other clicked view shares
                        // to the timeline.
                        when (v!!.id) {
                            R.id.wechat_layout -> {
                                share.shareWXSessionAction(title, desc, mShareUrl, bitmap)
                            }
                            else -> {
                                share.shareWXTimelineAction(title, desc, mShareUrl, bitmap)
                            }
                        }
                    }
                })
                shareDialog.show()
            } else {
                showErrorDialog()
            }
        }

    }

    fun showErrorDialog(){
        val dialog = TipsDialog(context)
        dialog.show()
        dialog.setTipsTitle("温馨提示")
        dialog.setTips("请先下载微信APP，才能分享到微信！")
    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    /**
     * 获取分享信息
     */
    fun loadDataAction() {

        val parameters = HashMap<String, String>()
        parameters["uid"] = getUId().toString()
        parameters["token"] = getToken()

        onRequestAction(
            HttpUrls.USER_SHARE_URL,
            HttpUrls.getRequestBody(parameters),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val dataObj = JSONObject(response).optJSONObject("data")
                    // optString returns an empty string for a missing key, so absent fields show
                    // as blank text or an empty link.
                    parent_layout.visibility = View.VISIBLE

                    text_visit_code.text = dataObj.optString("codeid")

                    val imgUrl = dataObj.optString("ewm_url")
                    ImageUtil.getInstance().loadImage(context, img_qrcode, imgUrl)

                    mShareUrl = dataObj.optString("share_url")

                }

                override fun onRequestFinish() {
                    // Hides the loading view shown in initData once the request ends.
                    hideLoading()
                }

                override fun onRequestError(response: String?) {

                }
            })

    }

}
