/*
 * Shows the course introduction, taken from the arguments, in a transparent WebView. initView
 * configures the WebView before initData loads the content wrapped by StringUtils.getHtmlData, so
 * the settings apply to that page.
 */
package com.wt.gx.ui.course.fragment

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import com.wt.gx.R
import com.wt.gx.pro.ProFragment
import com.wt.gx.utils.StringUtils

/**
 * 课程介绍Fragment
 */

class CourseIntroduceFragment() :
    ProFragment() {
    /**
     * The content goes in the arguments so the no-argument constructor used on re-creation still
     * finds it.
     */
    constructor(content: String) : this() { arguments = Bundle().apply { putString("content", content) } }

    // Kept in the arguments, so a fragment the system re-creates still has it.
    var mIntroduceContent: String
        get() = requireArguments().getString("content", "")
        set(value) { requireArguments().putString("content", value) }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_course_introduce
    }

    override fun initView() {
        initWebView()
    }

    override fun initData() {
        setCourseIntroduce()
    }

    override fun initListener() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun initWebView() {
        requireView().findViewById<WebView>(R.id.webView).setBackgroundColor(Color.TRANSPARENT);
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        requireView().findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        requireView().findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        // Text autosizing with textZoom fixed at 100 keeps the text from following the system font
        // scale.
        requireView().findViewById<WebView>(R.id.webView).settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        requireView().findViewById<WebView>(R.id.webView).settings.textZoom = 100
    }

    fun setCourseIntroduce() {
        // A null base URL loads the page as about:blank, so relative links in the content have no
        // site to resolve against.
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
            null,
            StringUtils.getHtmlData(mIntroduceContent),
            "text/html",
            "utf-8",
            null
        )
    }

}
