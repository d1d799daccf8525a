/*
 * Verifies the current user's phone with an SMS code before a password or phone change. The screen
 * shows a masked mobile, while both requests use the unmasked mUserMobile. A successful code
 * request starts a one-second TimingThread whose onLoading ticks count countTime down and lock the
 * button until it reaches zero. A successful verification stores the code on the user. Then,
 * depending on editType, it either opens UserPwdSettingAct and finishes the host activity, or
 * swaps in UserPhoneResetFragment.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.MediumCustomEditText
import com.valtavia.library.weight.font.MediumEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.user.act.UserPwdSettingAct

/**
 * The user arrives through the constructor, which keeps it in the arguments, so a fragment the
 * platform re-creates has it too.
 */
class SettingVerifyFragment() : ProFragment(),
    TimingThread.ITimingThreadListener {
    /**
     * The no-argument constructor leaves arguments unset; only this constructor fills "userInfo".
     */
    constructor(userInfo: UserInfoResp) : this() { arguments = Bundle().apply { putSerializable("userInfo", userInfo) } }
    /**
     * Read on first access; requireArguments throws IllegalStateException if no arguments were
     * set.
     */
    val mUserInfo by lazy { requireArguments().getSerializable("userInfo") as UserInfoResp }

    /**
     * Created on the first successful code request, reused afterwards, and set to null in
     * onDestroy.
     */
    var mTiming: TimingThread? = null
    /**
     * Seconds left; each tick decrements before display, so the first label is "59S".
     */
    var countTime = 60
    /**
     * Copied once from the user. Both requests send this unmasked number.
     */
    val mUserMobile by lazy { mUserInfo.mobile }

    override fun getRootLayoutResID(): Int {
        return R.layout.act_user_valida
    }

    override fun initData() {
    }

    override fun initView() {
        setTitle("")
        val maskedMobile: String =
            mUserInfo.mobile.replace("(\\d{3})\\d{4}(\\d{4})".toRegex(), "$1****$2")
        requireView().findViewById<MediumCustomEditText>(R.id.text_account).setShowClearIcon(false)
        // The field is read-only and shows only the masked number, so getPhoneText returns the
        // masked text.
        requireView().findViewById<MediumCustomEditText>(R.id.text_account).setEnabled(false)
        requireView().findViewById<MediumCustomEditText>(R.id.text_account).setText(maskedMobile)
        requireView().findViewById<RegularTextView>(R.id.tv_get_code)
            .setBackgroundResource(R.drawable.base_radius_button_theme_5)
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    override fun initListener() {
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setOnClickListener(onCodeListener)
        requireView().findViewById<MediumTextView>(R.id.btn_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onVerifyCodeAction()
            }
        })
    }


    /**
     * 手机
     */
    private fun getPhoneText(): String {
        return requireView().findViewById<MediumCustomEditText>(R.id.text_account).getText()
            .toString().trim()
    }


    /**
     * 验证码
     */
    internal fun getCodeText(): String {
        return requireView().findViewById<MediumEditView>(R.id.et_code).getText().toString()
            .trim()
    }


    /**
     * 获取验证码
     */
    private val onCodeListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // The displayed masked text is used only for this emptiness check.
            if (getPhoneText().isEmpty()) {
                showToast("请输入手机号码")
                return
            }
            getCodeAction()
        }
    }

    private fun getCodeAction() {
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = mUserMobile
        params["type"] = "3"
        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)
                //倒计时
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@SettingVerifyFragment)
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

    /**
     * 验证码接口
     */
    private fun onVerifyCodeAction() {
        if (getCodeText().isEmpty()) {
            showToast("请输入验证码")
            return
        }
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = mUserMobile
        params["yzm"] = getCodeText()
        onRequestAction(
            HttpUrls.USER_VERIFY_CODE_URL,
            HttpUrls.getRequestBody(params),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    showToast(msg)
                    // The code is stored on the shared user object, which UserPhoneResetFragment
                    // receives below.
                    mUserInfo.verifyCode = getCodeText()
                    // editType 1 leads to password setting; every other value leads to the phone
                    // reset fragment.
                    if (mUserInfo.editType == 1) {
                        val bundle = Bundle()
                        bundle.putString("userPhone", mUserMobile)
                        bundle.putString("verifyCode", getCodeText())
                        onIntent(UserPwdSettingAct::class.java, bundle)
                        // The host activity is finished 500 ms after the new activity starts;
                        // Handler() uses the calling thread's looper.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                (context as ProAct).finish()
                            }
                        }, 500)
                    } else {
                        replaceContainerFragment(
                            R.id.content_container,
                            UserPhoneResetFragment(mUserInfo)
                        )
                    }
                }

                override fun onRequestFinish() {
                    hideLoading()
                }

                override fun onRequestError(response: String) {
                }
            })
    }

    /**
     * 验证码定时器
     */
    override fun onLoading() {
        // Trace: 60 becomes 59 and shows "59S"; on the sixtieth tick countTime reaches 0, the
        // label becomes "重新发送", the button is re-enabled, the counter returns to 60 and the thread
        // stops.
        countTime--
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).text = "${countTime}S"
        // Clickability and the gray background are set again on every tick, not just the first.
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setClickable(false)
        requireView().findViewById<RegularTextView>(R.id.tv_get_code)
            .setBackgroundResource(R.drawable.base_radius_gray_5)
        if (countTime == 0) {
            countTime = 60
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).text = "重新发送"
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).setClickable(true)
            requireView().findViewById<RegularTextView>(R.id.tv_get_code)
                .setBackgroundResource(R.drawable.base_radius_button_theme_5)
            mTiming!!.stopThread()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
        // The counter is reset and the timer stopped so no further onLoading tick reaches the
        // destroyed view.
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }
}
