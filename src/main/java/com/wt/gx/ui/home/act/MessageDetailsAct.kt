/*
 * Shows one message. The message id comes from the launching intent, the details are fetched from
 * the server, and the result fills a title, a time and an HTML body. The content area stays hidden
 * from initView until setMessageDetails receives data. initData checks the id first, then shows a
 * loading indicator, and the request callback's onRequestFinish hides it again.
 */
package com.wt.gx.ui.home.act

import android.view.View
import android.webkit.WebSettings
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.StringUtils
import kotlinx.android.synthetic.main.act_message_details.*
import org.json.JSONObject

/**
 * 消息详情界面
 */
class MessageDetailsAct : ProAct() {

    override fun getLayoutId(): Int = R.layout.act_message_details

    override fun initView() {
        setTitle("消息详情")
        showRightLabel(R.mipmap.pic_title_icon3)
        // Stays hidden if the request fails or the response has no "data" object.
        parent_layout.visibility = View.GONE
        initWebView()
    }

    override fun initData() {
        // -1 means the id was missing. The activity then shows a toast and finishes without
        // sending a request.
        if (getMessageId() == -1) {
            showToast("消息id有误！")
            finish()
            return
        }
        showLoading("")
        loadMessageDetailsAction()
    }

    override fun initListener() {
    }

    private fun initWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false) //设置不支持缩放

        webView.settings.setBuiltInZoomControls(false)
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // TEXT_AUTOSIZING, together with the wide viewport and overview mode, fits the server HTML
        // to the screen width, while zoom stays off.
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        //设置WebView字体大小的百分比
        webView.settings.setTextZoom(100)
    }

    /**
     * 设置数据
     */
    fun setMessageDetails(dataObj: JSONObject) {
        parent_layout.visibility = View.VISIBLE
        text_title.text = dataObj.optString("title")
        text_create_time.text = dataObj!!.optString("details_time")
        val content = dataObj.optString("content")
        // There is no base URL, so relative links in the content do not resolve. The body is first
        // wrapped with a 15 size and a fixed colour.
        webView.loadDataWithBaseURL(
            null,
            StringUtils.getHtmlDataSetFontSizeAndColor(content, 15, "#000000"),
            "text/html",
            "utf-8",
            null
        )
    }

    fun getMessageId(): Int {
        val bundle = intent?.extras
        // Returns -1 only when extras exist but lack "messageId". With no extras at all, the !!
        // throws instead.
        return bundle!!.getInt("messageId", -1)
    }

    /**
     * 消息详情接口
     */
    fun loadMessageDetailsAction() {
        val requestBody = HashMap<String, String>()
        requestBody.put("uid", getUId().toString())
        requestBody.put("token", getToken())
        requestBody.put("push_id", getMessageId().toString())
        onRequestAction(HttpUrls.MESSAGE_DETAILS_URL, HttpUrls.getRequestBody(requestBody),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    // A response that is not a JSON object makes this constructor throw.
                    val jsonObject = JSONObject(response)
                    val messageDetails = jsonObject.optJSONObject("data")
                    if (messageDetails != null) setMessageDetails(messageDetails)
                }

                override fun onRequestError(response: String?) {
                }

                override fun onRequestFinish() {
                    // Runs after success or error, so the loading indicator is always cleared.
                    hideLoading()
                }
            })
    }

    override fun onPause() {
        webView.reload()
        super.onPause()
    }

    override fun onDestroy() {
        // Child views are removed and the WebView is destroyed before super.onDestroy, so nothing
        // uses it afterwards.
        webView.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }
}
