/*
 * Shows a title and a piece of content passed in the launching intent's extras, either as a web
 * page or as inline HTML. initView sets the title from the title extra, and initData picks the
 * loading path from the content extra: a string beginning with http: is loaded as a URL in a
 * WebView set up by setWebViewSetting, and anything else is wrapped and rendered as HTML.
 * onBackAction reads the backType extra to decide whether to open the login screen, and onDestroy
 * tears the WebView down before the activity goes.
 */
package com.wt.gx.ui

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valtavia.library.base.BaseActivity
import com.valtavia.library.utils.log.HHLog
import com.wt.gx.R
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.user.act.UserLoginAct

class WebViewAct : ProAct() {
    override fun getLayoutId(): Int {
        return R.layout.act_webview
    }

    override fun initView() {
        setTitle(showTitle)
    }

    override fun initListener() {}

    override fun onBackAction() {
        super.onBackAction()
        // The shared BaseActivity.mActivitys list is counted; with at most one entry and backType
        // 1, the login screen is opened after the normal back handling.
        val mActivitys: MutableList<Activity> = BaseActivity.mActivitys
        HHLog.w("打开了几个Activity：" + mActivitys.size)
        HHLog.w("返回了：" + backType)
        if (mActivitys.size <= 1 && backType == 1) {
            onIntent(UserLoginAct::class.java)
        }
    }

    override fun initData() {
        val content: String = content
        if (content.startsWith("http:")) {
            setWebViewSetting(content)
        } else {
            // The base URL gives the HTML an http origin, and the prepended script runs on window
            // load to set every img to full width with automatic height, so images fit the screen.
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net",
                "<script type='text/javascript'> window.onload = function(){var \$img = document.getElementsByTagName('img');for(var p in  \$img){\$img[p].style.width = '100%'; \$img[p].style.height ='auto'}}</script>" + content,
                "text/html",
                "UTF-8",
                null)
        }
    }

    private val showTitle: String
        private get() {
            // Missing extras yield an empty title rather than an error.
            val bundle: Bundle = intent.extras ?: return ""
            return bundle.getString("title", "")
        }

    private val content: String
        private get() {
            val bundle: Bundle = intent.extras ?: return ""
            return bundle.getString("content", "")
        }

    private val backType: Int
        private get() {
            // Unlike title and content, this getter requires extras to be present; with extras but
            // no backType key it returns 0, which skips the login redirect.
            val bundle: Bundle = intent.extras!!
            return bundle.getInt("backType", 0)
        }

    private fun setWebViewSetting(url: String) {
        findViewById<WebView>(R.id.webView).requestFocus()
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.setBuiltInZoomControls(false)
        findViewById<WebView>(R.id.webView).settings.setJavaScriptEnabled(true)
        // Pages are always fetched from the network instead of the cache.
        findViewById<WebView>(R.id.webView).settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        findViewById<WebView>(R.id.webView).settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING)
        // Wide viewport together with overview mode lays the page out at its full width and zooms
        // out so it fits the view.
        findViewById<WebView>(R.id.webView).settings.setUseWideViewPort(true)
        findViewById<WebView>(R.id.webView).settings.setLoadWithOverviewMode(true) //自适应view
        findViewById<WebView>(R.id.webView).setWebChromeClient(HelloWebChromeClient())
        findViewById<WebView>(R.id.webView).setWebViewClient(HelloWebViewClient())
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun onDestroy() {
        // The WebView is detached from its parent and stopped before destroy(), which must come
        // last. It is held here, since findViewById no longer finds it once detached.
        val webView = findViewById<WebView>(R.id.webView)
        if (webView != null) {
            webView.clearCache(true)
            val parent: ViewParent? = webView.getParent()
            if (parent != null) {
                (parent as ViewGroup).removeView(webView)
            }
            webView.stopLoading()
            webView.getSettings().setJavaScriptEnabled(false)
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }

    private class HelloWebViewClient : WebViewClient() {
        /**
         * Every link is loaded inside this same WebView; returning true tells the WebView the URL
         * has already been handled here.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }

    private class HelloWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }
    }
}
