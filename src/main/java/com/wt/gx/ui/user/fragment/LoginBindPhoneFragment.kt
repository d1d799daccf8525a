/*
 * A phone-binding screen: the user enters a phone number, requests a verification code, then
 * submits both, optionally with a third-party open id and nickname, and the parsed user info goes
 * to the host UserLoginAct. A successful code request starts a TimingThread that ticks once a
 * second into onLoading, which counts countTime down on the get-code button. A bind whose body
 * code is 200 stops that thread, and onDestroy cancels requests and discards it. Both network
 * calls share one loading indicator, which is closed in onRequestFinish.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.google.gson.Gson
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.MediumCustomEditText
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.UserLoginAct
import org.json.JSONObject

class LoginBindPhoneFragment() :
    ProFragment(), TimingThread.ITimingThreadListener {
    /**
     * Values go into the arguments Bundle rather than fields, so a fragment rebuilt through the
     * no-arg constructor still finds them.
     */
    constructor(mType: Int, mOpenId: String, mNickName: String) : this() {
        arguments = Bundle().apply { putInt("type", mType); putString("openId", mOpenId); putString("nickName", mNickName) }
    }
    /**
     * These read lazily on first use; requireArguments throws if no Bundle was set, and the !! on
     * openId and nickName throws if those keys are missing.
     */
    val mType by lazy { requireArguments().getInt("type") }
    val mOpenId by lazy { requireArguments().getString("openId")!! }
    val mNickName by lazy { requireArguments().getString("nickName")!! }
    var mTiming: TimingThread? = null
    /**
     * Seconds left on the code button; it goes back to 60 when it reaches zero and in onDestroy.
     */
    var countTime = 60
    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_bind_phone
    }

    override fun initView() {
        hideToolbar()
    }

    override fun initData() {
    }

    override fun initListener() {
        requireView().findViewById<MediumCustomEditText>(R.id.text_account)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The 11-character threshold only changes the background. Clickability is
                    // untouched here, so a shorter non-empty number can still request a code.
                    if (phoneText.length >= 11) {
                        requireView().findViewById<RegularTextView>(R.id.tv_get_code)
                            .setBackgroundResource(R.drawable.base_radius_button_theme_5)
                    } else {
                        requireView().findViewById<RegularTextView>(R.id.tv_get_code)
                            .setBackgroundResource(R.drawable.base_radius_gray_5)
                    }
                }
            })
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setOnClickListener(onCodeListener)
        requireView().findViewById<MediumTextView>(R.id.btn_login).setOnClickListener(onLoginListener)
    }

    override fun processLogic(savedInstanceState: Bundle?) {}
    /**
     * Only an empty number is rejected; length and format are left to the server.
     */
    private val onCodeListener = View.OnClickListener {
        if (phoneText.length == 0) {
            showToast("请输入手机号码")
            return@OnClickListener
        }
        getCodeAction()
    }
    private val onLoginListener = View.OnClickListener {
        if (phoneText.length == 0) {
            showToast("请输入手机号码")
            return@OnClickListener
        }
        if (codeText.length == 0) {
            showToast("请输入验证码")
            return@OnClickListener
        }
        onLoginAction()
    }
    /**
     * Read fresh from the view on every access and trimmed, so it needs the fragment's view to
     * exist.
     */
    private val phoneText: String
        private get() {
            val textView = requireView().findViewById<MediumCustomEditText>(R.id.text_account)
            return textView.text.toString().trim()
        }
    private val codeText: String
        private get() {
            val textView = requireView().findViewById<MediumEditView>(R.id.et_code)
            return textView.text.toString().trim()
        }

    private fun getCodeAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["mobile"] = phoneText
        map["type"] = "1"
        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The timer is built once and reused; each later successful request calls
                // startThread on the same instance.
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@LoginBindPhoneFragment)
                }
                mTiming!!.startThread()
            }

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    private fun onLoginAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["mobile"] = phoneText
        map["yzm"] = codeText
        map["three_type"] = mType.toString()
        // Third-party bindings (1 = WeChat, 2 = QQ) also send the nickname and open id
        if (mType != -1) {
            map["nickname"] = mNickName
            if (mType == 1) {
                map["wx_openid"] = mOpenId
            } else if (mType == 2) {
                map["qq_openid"] = mOpenId
            }
        }
        onRequestAction(HttpUrls.USER_BANG_MOBILE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // JSONObject and getInt throw if the body is not valid JSON or lacks an integer
                // "code".
                val jsonObject = JSONObject(response)
                // The countdown stops only on a bind the body's code 200 accepts. Any other code
                // leaves it running, so the get-code button comes back when it ends.
                if (mTiming != null && jsonObject.getInt("code") == 200) {
                    mTiming!!.stopThread()
                }
                // The body's own code must be 200 before "data" is parsed and passed to the host
                // UserLoginAct. Any other code only closes the loading state.
                if (jsonObject.getInt("code") == 200) {
                    showToast(msg)
                    val json = jsonObject.getString("data")
                    val obj = Gson().fromJson(json, UserInfoResp::class.java)
                    (context as UserLoginAct).onLoginSuccess(obj)
                }
            }

            override fun onRequestError(response: String) {}

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    // Countdown tick for the verification-code button
    override fun onLoading() {
        // Decrementing before display means the first tick shows 59S. After 60 ticks countTime is
        // 0, and the branch below replaces that text.
        countTime--
        val getCodeView = requireView().findViewById<RegularTextView>(R.id.tv_get_code)
        getCodeView.text = "${countTime}S"
        // The button stays unclickable for the whole countdown, so no second code request can
        // start while it runs.
        getCodeView.isClickable = false
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_gray_5)
        // At zero the counter resets to 60 before the thread is stopped, so the next successful
        // code request counts from 60 again.
        if (countTime == 0) {
            countTime = 60
            getCodeView.text = "重新发送"
            getCodeView.isClickable = true
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_button_theme_5)
            mTiming!!.stopThread()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled first. The timer is then stopped and set to null, so a
        // later code request builds a new one.
        onCancelRequest()
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }
}
