/*
 * Runs an SMS-code sign-in screen, which also serves as sign-up when the fragment is built with
 * isRegister true. Tapping the get-code button posts the number to the code endpoint. On success
 * it starts a one-second TimingThread, and that thread's onLoading ticks count countTime down on
 * the same button. The login button checks the agreement box, the number and the code, calls the
 * host's initSDK, and then posts mobile, yzm and an optional visit_code. The host must be
 * UserLoginAct, since every navigation and result is cast to it. onDestroy cancels requests and
 * stops the timer.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.google.gson.Gson
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.MediumCustomEditText
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.valtavia.library.weight.font.SourceHanSerifCNBoldTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.UserLoginAct
import org.json.JSONObject
import java.util.HashMap

class LoginCodeFragment(): ProFragment(), TimingThread.ITimingThreadListener {
    /**
     * The flag is kept in the arguments Bundle rather than in a field, so a copy made through the
     * no-arg constructor with restored arguments still reads it.
     */
    constructor(isRegister: Boolean) : this() { arguments = Bundle().apply { putBoolean("isRegister", isRegister) } }
    /**
     * Holds the seconds left in the countdown. It goes back to 60 only when a tick reaches 0 or in
     * onDestroy. If a successful login stops the thread at, say, 42, the next countdown goes on
     * from 42.
     */
    var countTime: Int = 60
    /**
     * Created on the first successful code request and reused after that. It is set to null only
     * in onDestroy.
     */
    var mTiming: TimingThread? = null
    /**
     * Read on first access. requireArguments throws if the no-arg constructor was used and no
     * arguments were set.
     */
    val isRegister by lazy { requireArguments().getBoolean("isRegister") }
    /**
     * The agreement checkbox state. It starts unchecked and blocks both the login button and the
     * other-login button until it is toggled on.
     */
    var isSelect: Boolean = false

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_code
    }

    override fun initView() {
        hideToolbar()
    }

    override fun initListener() {
        requireView().findViewById<MediumCustomEditText>(R.id.text_account).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                // trim removes only leading and trailing spaces, so a number typed with inner
                // spaces also counts toward 11. The length only changes the button background;
                // onCodeListener accepts any non-empty number.
                if (getPhoneText().length >= 11) {
                    requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_button_theme_5)
                } else {
                    requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_gray_5)
                }
            }
        })
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setOnClickListener(onCodeListener)
        requireView().findViewById<Button>(R.id.btn_login).setOnClickListener(onLoginListener)
        requireView().findViewById<RegularTextView>(R.id.text_login_pwd).setOnClickListener(onLoginPwdListener)
        requireView().findViewById<ImageView>(R.id.linear_wei).setOnClickListener(onLoginOtherListener)
        // Tapping the label fires the image's click listener, so both views flip the same isSelect
        // flag.
        requireView().findViewById<MediumTextView>(R.id.text_login_check).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.image_login_check).callOnClick()
        }
        requireView().findViewById<ImageView>(R.id.image_login_check).setOnClickListener {
            isSelect = !isSelect
            if (isSelect) {
                requireView().findViewById<ImageView>(R.id.image_login_check).setImageResource(R.mipmap.pic_agree_select)
            } else {
                requireView().findViewById<ImageView>(R.id.image_login_check).setImageResource(R.mipmap.pic_agree_normal)
            }
        }
        // The two agreement texts pass the distinct values 1 and 2 to the host's onQueryXieYi.
        requireView().findViewById<RegularTextView>(R.id.text_register_xie).setOnClickListener {
            (context as UserLoginAct).onQueryXieYi(1)
        }
        requireView().findViewById<RegularTextView>(R.id.text_register_xie1).setOnClickListener {
            (context as UserLoginAct).onQueryXieYi(2)
        }
    }

    /**
     * The title, message visibility and button text are set each time the fragment becomes visible
     * rather than once in initView.
     */
    override fun onVisibleToUser() {
        super.onVisibleToUser()
        onCheckRegister()
    }

    private fun getPhoneText(): String {
        return requireView().findViewById<MediumCustomEditText>(R.id.text_account).text.toString().trim()
    }

    private fun getCodeText(): String {
        return requireView().findViewById<MediumEditView>(R.id.et_code).text.toString().trim()
    }

    /**
     * Public, unlike the other field readers. An empty result makes onLoginAction leave visit_code
     * out of the request.
     */
    fun getVisitCode() : String {
        return requireView().findViewById<MediumEditView>(R.id.et_visit_code).text.toString().trim()
    }

    /**
     * 是否需要注册
     */
    private fun onCheckRegister() {
        if (isRegister) {
            requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_status_title).text = "新用户注册"
            requireView().findViewById<RegularTextView>(R.id.text_status_msg).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.btn_login).text = "注册"
        } else {
            requireView().findViewById<SourceHanSerifCNBoldTextView>(R.id.text_status_title).text = "短信验证登录"
            requireView().findViewById<RegularTextView>(R.id.text_status_msg).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btn_login).text = "登录"
        }
    }

    /**
     * 获取手机验证码
     */
    private fun getCodeAction() {
        showLoading("")
        val maps: MutableMap<String, String> = HashMap()
        maps["mobile"] = getPhoneText()
        // The code request always sends type "1"; this fragment sends no other type.
        maps["type"] = "1"
        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                // The timer and its listener are set up once. Later successes only restart the
                // same thread.
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@LoginCodeFragment)
                }
                mTiming!!.startThread()
            }

            // Errors need no handling here, because onRequestFinish hides the loading indicator in
            // every case.
            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    private val onCodeListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (getPhoneText().isEmpty()) {
                showToast("请输入手机号码")
                return
            }
            getCodeAction()
        }
    }

    /**
     * 手机号登录
     */
    private fun onLoginAction() {
        showLoading("")
        val maps: MutableMap<String, String> = HashMap()
        maps["mobile"] = getPhoneText()
        maps["yzm"] = getCodeText()
        val visitCode = getVisitCode()
        // A blank visit code is left out of the map entirely instead of being sent as an empty
        // value.
        if (visitCode.isNotEmpty()) {
            maps["visit_code"] = visitCode
        }
        onRequestAction(HttpUrls.LOGIN_CODE_URL, HttpUrls.getRequestBody(maps), object : IRequestCallback{
            override fun onRequestSuccess(msg: String, response: String) {
                // The success callback parses the raw body itself. A body that is not JSON, or has
                // no integer code, makes JSONObject or getInt throw.
                val jsonObject = JSONObject(response)
                // Only a login the body's code 200 accepts stops the countdown. Any other code
                // leaves it running, so the get-code button comes back when it ends.
                if (mTiming != null && jsonObject.getInt("code") == 200) {
                    mTiming!!.stopThread()
                }
                if (jsonObject.getInt("code") == 200) {
                    // The data member is read as a string and then handed to Gson to build
                    // UserInfoResp. Only the code-200 path reaches the host's onLoginSuccess.
                    val resp = Gson().fromJson(jsonObject.getString("data"), UserInfoResp::class.java)
                    showToast(msg)
                    (context as UserLoginAct).onLoginSuccess(resp)
                }
            }

            override fun onRequestError(response: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    private val onLoginListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // The checks run in order: agreement, then phone, then code. The first one that fails
            // shows its toast and stops the login.
            if (isSelect == false) {
                showToast("请勾选并同意服务使用协议和隐私政策")
                return
            }
            if (getPhoneText().isEmpty()) {
                showToast("请输入手机号码")
                return
            }
            if (getCodeText().isEmpty()) {
                showToast("请输入验证码")
                return
            }
            (context as UserLoginAct).initSDK()
            onLoginAction()
        }
    }

    private val onLoginPwdListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            (context as UserLoginAct).onReplaceContainerFragment(LoginPwdFragment())
        }
    }

    private val onLoginOtherListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (isSelect == false) {
                showToast("请勾选并同意服务使用协议和隐私政策")
                return
            }
            (context as UserLoginAct).onLoginOtherAction(v.id)
        }
    }

    override fun onLoading() {
        // Each tick takes one off first. From 60, the first tick shows "59S", and the 60th tick
        // reaches 0. At that point the "0S" text is replaced by the resend text, the button
        // becomes clickable again with the theme background, the count goes back to 60 and the
        // thread is stopped.
        countTime--
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setText("${countTime}S")
        // Every tick sets the button unclickable and gray again, so it stays disabled for the
        // whole countdown.
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).isClickable = false
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_gray_5)
        if (countTime == 0) {
            countTime = 60
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).setText("重新发送")
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).isClickable = true
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_button_theme_5)
            mTiming!!.stopThread()
        }
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests are cancelled here, so their callbacks do not later call requireView or
        // host methods on this fragment.
        onCancelRequest()
        if (mTiming != null) {
            // The count is reset and the thread stopped before the reference is dropped. A new
            // instance starts its own timer from scratch.
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }
}
