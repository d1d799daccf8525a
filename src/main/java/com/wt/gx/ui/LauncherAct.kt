/*
 * Runs the splash screen: it requests a start page, shows its image, and then either asks the user
 * to accept the service agreement or goes straight on. The start-page callbacks check the stored
 * agreement flag through isShowServiceAgreementDialog, and only when it is already true do they
 * call initSDK and onStartLoading themselves; otherwise the dialog's buttons call onStartLoading.
 * onStartLoading drives a TimingThread whose onLoading tick opens HomeTabAct and finishes this
 * screen. The two clickable spans in the agreement text go through AuthInfoPresenter to
 * setAuthInfo, which opens WebViewAct with the fetched text.
 */
package com.wt.gx.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.thread.TimingThread
import com.wt.gx.R
import com.wt.gx.config.Configs
import com.wt.gx.http.HttpUrls
import com.wt.gx.interface_.IAuthInfoInterface
import com.wt.gx.presenter.AuthInfoPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.utils.dialog.AgreementDialog
import org.json.JSONObject

class LauncherAct : ProAct(), IAuthInfoInterface, TimingThread.ITimingThreadListener {

    private var timingThread: TimingThread? = null
    /**
     * Ticks left before leaving; starting at 1, the first onLoading tick already navigates (1 <=
     * 1) and then lowers it to 0.
     */
    private var mEndTime: Int = 1
    /**
     * Created on the first agreement-link tap in onQueryXieYi and reused after that.
     */
    var mAuthInfoPresenter: AuthInfoPresenter? = null

    override fun initView() {
        hideToolbar()
    }

    override fun getLayoutId(): Int {
        return R.layout.act_launcher
    }

    override fun initListener() {}

    override fun initData() {
        //启动页
        getStartPage()
    }

    private fun getStartPage() {
        val map: MutableMap<String, String> = HashMap()
        map["is_recommend"] = "1"
        onRequestAction(HttpUrls.START_PAGE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {

            override fun onRequestSuccess(msg: String, response: String) {
                val jsonObject = JSONObject(response)
                val data = jsonObject.optString("data")
                // The image URL is read from data.imgurl; a response without a data object passes
                // null here instead of throwing.
                ImageUtil.getInstance().loadImage(this@LauncherAct, findViewById<ImageView>(R.id.ivBg), jsonObject.optJSONObject("data")?.optString("imgurl"))

                // When acceptance has not been stored, the dialog is now showing and its buttons
                // take over starting the countdown, so this path stops here.
                if (!isShowServiceAgreementDialog()) {
                    return
                }

                initSDK()
                onStartLoading()
            }

            override fun onRequestError(errorResponse: String) {
                // Without a start page the splash still goes on to the agreement or the countdown.
                if (isShowServiceAgreementDialog()) {
                    initSDK()
                    onStartLoading()
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    private val mContents: String = "在使用前，请您务必审慎阅读、充分理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向您提供内容分析等服务，我们需要收集您的设备信息、操作日志等个人信息。您可以在“手机设置”中查看、变更、删除个人信息并管理您的授权。您可仔细阅读《用户协议》和《隐私政策》了解详细信息。\n" +
            "如您同意，请点击“同意”开始接受我们的服务。"

    /**
     * Returns the stored agreement flag, defaulting to false, and as a side effect shows the
     * non-cancellable agreement dialog whenever that flag is false. Callers use a true result to
     * mean they may start the SDK and the countdown themselves.
     */
    fun isShowServiceAgreementDialog(): Boolean {
        val isServiceAgreement: Boolean = SPUtils[Configs.BaseKey.isAgreement, false] as Boolean
        HHLog.w("是否同意隐私政策：${isServiceAgreement}")
        if (!isServiceAgreement) {
            val agreementDialog: AgreementDialog = AgreementDialog(context, object : AgreementDialog.OnClick {
                override fun click(view: View) {
                    // Either button starts the countdown, so declining still leads on to
                    // HomeTabAct; only agreeing initializes the SDK and stores true, so a user who
                    // declines sees the dialog again on the next launch.
                    onStartLoading()
                    when (view.id) {
                        R.id.tv_cancel -> {//不同意
                            SPUtils.put(Configs.BaseKey.isAgreement, false)
                            showToast("不同意用户协议和隐私政策规定的相关条例，部分功能将无法正常使用，如需使用，建议退出后再试")
                        }
                        R.id.tv_agree -> { //同意
                            initSDK()
                            SPUtils.put(Configs.BaseKey.isAgreement, true)
                        }
                    }
                }
            })

            // Back presses and outside taps cannot close the dialog, so the flow continues only
            // through the button handler above.
            agreementDialog.setCancelable(false)
            agreementDialog.setCanceledOnTouchOutside(false)
            agreementDialog.show()

            val tvContent: TextView = agreementDialog.findViewById(R.id.tv_content)

            // Both spans use fixed character offsets into mContents (116 to 122 opens type 1, 123
            // to 129 opens type 2), so any edit to the text must move these numbers with it.
            val ss = SpannableString(mContents)
            //设置部分字体点击事件
            ss.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Set after super, so this colour replaces the link colour that super applies
                    // to the span.
                    ds.color = Color.parseColor("#21207D") //设置文字颜色
                    ds.isUnderlineText = false //去掉下划线

                }

                override fun onClick(widget: View) {
                    onQueryXieYi(1)
                }
            }, 116, 122, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#21207D") //设置文字颜色
                    ds.isUnderlineText = false //去掉下划线
                }

                override fun onClick(widget: View) {
                    onQueryXieYi(2)
                }
            }, 123, 129, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan
            // onClick handlers.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
            //设置超链接颜色
            tvContent.setLinkTextColor(Color.parseColor("#00000000"))

            tvContent.text = ss
        }

        return isServiceAgreement
    }

    private fun onStartLoading() {
        // The thread is created once and reused, so repeat calls only restart it with the same
        // one-second delay and listener.
        if (timingThread == null) {
            timingThread = TimingThread()
            timingThread!!.setThreadDelayMillis(1000)
            timingThread!!.setLoadListener(this)
        }
        timingThread!!.startThread()
    }

    /**
     * Called on each TimingThread tick. Since mEndTime keeps falling below 1, every later tick
     * would also pass the check, which is why the thread is stopped right after navigating; finish
     * follows 500 ms later.
     */
    override fun onLoading() {
        HHLog.w("倒计时：$mEndTime")
        if (mEndTime <= 1L) {
            onIntent(HomeTabAct::class.java)
            timingThread!!.stopThread()
            Handler().postDelayed(Runnable {
                finish()
            }, 500)
        }
        mEndTime--
    }

    /**
     * Shows a loading indicator and asks the presenter for the agreement text of the given type; 1
     * and 2 come from the two spans.
     */
    fun onQueryXieYi(type: Int) {
        if (null == mAuthInfoPresenter) {
            mAuthInfoPresenter = AuthInfoPresenter(this)
        }

        showLoading("")

        mAuthInfoPresenter!!.onLoadAuthInfoAction(type)
    }

    /**
     * Receives the fetched text and opens WebViewAct with it under the content key. Type 2 is
     * titled as the privacy policy and type 1 as the service agreement; any other type gets no
     * title, which WebViewAct reads as an empty string.
     */
    override fun setAuthInfo(type: Int, authContent: String) {
        val bundle = Bundle()
        bundle.putString("content", authContent)
        if (type == 2) {
            bundle.putString("title", "隐私政策")
        } else if (type == 1) {
            bundle.putString("title", "服务协议")
        }

        onIntent(WebViewAct::class.java, bundle)
    }
}
