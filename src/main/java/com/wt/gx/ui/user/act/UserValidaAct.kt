/*
 * Verifies the user's phone with a code sent to it before password setup. The phone field is
 * prefilled from the intent. The code button requests a code, and on success it starts a
 * one-second TimingThread whose ticks drive a 60-second countdown in onLoading. The next button
 * submits the phone and code for checking. When editType is 1, a passed check opens
 * UserPwdSettingAct with both values and then closes this screen. onDestroy cancels requests and
 * stops the timer.
 */
package com.wt.gx.ui.user.act

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.valtavia.library.utils.thread.TimingThread
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import kotlinx.android.synthetic.main.act_user_valida.*

/**
 * 安全验证
 */
class UserValidaAct : ProAct(), TimingThread.ITimingThreadListener {
    // Created on the first successful code request and reused by later ones. Cleared in onDestroy.
    var mTiming: TimingThread? = null
    // Seconds left on the resend countdown. onLoading decrements it on each tick and sets it back
    // to 60 at zero, as onDestroy also does.
    var countTime = 60//60s

    override fun getLayoutId(): Int {
        return R.layout.act_user_valida
    }

    override fun initView() {
        setTitle("")
    }

    override fun initListener() {

        text_account.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the background changes here: 11 or more trimmed characters give the theme
                // style, and fewer give gray. Clickability is left to the countdown.
                tv_get_code.setBackgroundResource(
                    if (getPhoneText().length >= 11) R.drawable.base_radius_button_theme_5 else R.drawable
                        .base_radius_gray_5)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        tv_get_code.setOnClickListener(onCodeListener)//获取验证码

        btn_next.setOnClickListener {// 下一步
            onVerifyCodeAction()
        }
    }

    override fun initData() {
        text_account.setText(getDefaultMobile())
    }

    //获取编辑框输入字符串
    internal fun getPhoneText(): String {
        return text_account.text.toString().trim()
    }

    internal fun getCodeText(): String {
        return et_code.text.toString().trim()
    }

    //获取默认手机带入
    private fun getDefaultMobile(): String {
        // extras!! throws if the activity was started with no extras bundle at all. A bundle
        // without "mobile" gives an empty field.
        return intent.extras!!.getString("mobile", "").toString()
    }

    //获取类型 =1  更改: 设置密码
    fun getEditType(): Int {
        // Defaults to 1 when "editType" is absent. Any other value makes a successful check show
        // only the toast.
        return intent.extras!!.getInt("editType", 1)
    }

    // 获取验证码
    private fun getCodeAction() {
        showLoading("")
        //mobile,type=3
        val map = HashMap<String, String>()
        map["mobile"] = getPhoneText()
        map["type"] = "3"
        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)

                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.threadDelayMillis = 1000
                    mTiming!!.setLoadListener(this@UserValidaAct)
                }
                mTiming!!.startThread()
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {

            }

        })

    }

    // 下一步
    private fun onVerifyCodeAction() {
        if (getCodeText().isEmpty()) {
            showToast("请输入验证码")
            return
        }
        showLoading("")
        val map = HashMap<String, String>()
        map["mobile"] = getPhoneText()
        map["yzm"] = getCodeText()
        onRequestAction(HttpUrls.USER_VERIFY_CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                if (getEditType() == 1) {
                    val bundle = Bundle()
                    bundle.putString("userPhone", getPhoneText())
                    bundle.putString("verifyCode", getCodeText())
                    onIntent(UserPwdSettingAct::class.java, bundle)//更改：密码
                    // This screen finishes 500 ms after the password screen is started, so it does
                    // not stay on the back stack.
                    Handler().postDelayed({
                        finish()
                    }, 500)
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {

            }

        })
    }

    //倒计时回调
    override fun onLoading() {
        // Example: the first tick turns 60 into 59 and shows "59S". The sixtieth tick reaches 0,
        // which restores the "重新发送" label, the theme background and clickability, and stops the
        // timer until the next request.
        countTime--
        tv_get_code.text = "${countTime}S"
        tv_get_code.isClickable = false
        tv_get_code.setBackgroundResource(R.drawable.base_radius_gray_5)
        if (countTime == 0) {
            countTime = 60
            tv_get_code.text = "重新发送"
            tv_get_code.isClickable = true
            tv_get_code.setBackgroundResource(R.drawable.base_radius_button_theme_5)
            mTiming!!.stopThread()
        }
    }

    //获取验证码
    private var onCodeListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // Only emptiness is checked before requesting a code. The 11-character length applies
            // only to the button style.
            if (getPhoneText().isEmpty()) {
                showToast("请输入手机号码")
                return
            }
            getCodeAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        onCancelRequest()
        // Resetting countTime and dropping the timer leaves no countdown running once the screen
        // is gone.
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }
}
