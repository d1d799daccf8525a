/*
 * Changes the user's bound phone number: the user enters a new number, requests an SMS code, then
 * submits both. getCodeAction sends the number and, on success, starts a TimingThread that calls
 * onLoading once per second. onLoading counts countTime down from 60 and keeps the code button
 * disabled and grey until the count reaches zero. onResetPhoneAction posts uid, token, the new
 * number and the code, then closes the host activity a second later. onDestroy resets and stops
 * the timer, so no tick runs against a destroyed view.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

import com.valtavia.library.utils.thread.TimingThread
import com.valtavia.library.weight.font.BoldEditView
import com.valtavia.library.weight.font.MediumTextView
import com.valtavia.library.weight.font.RegularTextView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment

import org.json.JSONObject

class UserPhoneResetFragment(): ProFragment(), TimingThread.ITimingThreadListener {
    /**
     * Storing the info in the arguments bundle rather than a field lets it survive Android
     * recreating the fragment through the no-argument constructor.
     */
    constructor(userInfo: UserInfoResp) : this() { arguments = Bundle().apply { putSerializable("userInfo", userInfo) } }

    /**
     * Created on the first successful code request and reused for later ones; stopped and cleared
     * in onDestroy.
     */
    var mTiming: TimingThread ?= null

    /**
     * Seconds left in the resend countdown. It goes back to 60 when it reaches zero or the
     * fragment is destroyed.
     */
    var countTime = 60

    /**
     * Lazy, so the bundle is read on first use, after the constructor has stored it.
     */
    val mUserInfo by lazy { requireArguments().getSerializable("userInfo") as UserInfoResp }

    override fun initView() {
        setTitle("")
    }

    override fun initListener() {
        requireView().findViewById<BoldEditView>(R.id.text_account).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Highlights the code button once the trimmed number has 11 or more characters.
                // This is only visual: the click handler checks just for an empty number.
                if (getNewPhoneText().length >= 11) {
                    requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_button_theme_5)
                } else {
                    requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_gray_5)
                }
            }

        })

        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setOnClickListener {
            if (getNewPhoneText().isEmpty()) {
                showToast("请输入新手机号")
                return@setOnClickListener
            }

            getCodeAction()
        }

        requireView().findViewById<MediumTextView>(R.id.btn_complete).setOnClickListener {
            if (getNewPhoneText().isEmpty()) {
                showToast("请输入新手机号")
                return@setOnClickListener
            }

            if (getCodeText().isEmpty()) {
                showToast("请输入验证码")
                return@setOnClickListener
            }

            onResetPhoneAction()
        }
    }

    private fun getNewPhoneText(): String {
        // Trimming means a field holding only spaces counts as empty in the checks above.
        return requireView().findViewById<BoldEditView>(R.id.text_account).text.toString().trim()
    }

    private fun getCodeText(): String {
        return requireView().findViewById<BoldEditView>(R.id.et_code).text.toString().trim()
    }

    override fun initData() {

    }

    override fun processLogic(savedInstanceState: Bundle?) {

    }

    private fun getCodeAction() {
        // The loader is hidden in onRequestFinish whatever the outcome.
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["mobile"] = getNewPhoneText()
        map["type"] = "4"

        onRequestAction(HttpUrls.CODE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                showToast(msg)

                // The thread is built only once, so a second code request restarts the same timer
                // with this fragment still as its listener.
                if (mTiming == null) {
                    mTiming = TimingThread()
                    mTiming!!.setThreadDelayMillis(1000)
                    mTiming!!.setLoadListener(this@UserPhoneResetFragment)
                }
                mTiming!!.startThread()
            }

            override fun onRequestError(msg: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }

    /**
     * 提交重置手机号的操作
     */
    private fun onResetPhoneAction() {
        showLoading("")
        val map: MutableMap<String, String> = HashMap()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["new_mobile"] = getNewPhoneText()
        map["yzm"] = getCodeText()

        onRequestAction(HttpUrls.USER_RESET_PHONE_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {

                JSONObject(response).getInt("code")
                // The server's message is shown as given, before the delayed close below.
                showToast(msg)

                // The one-second delay lets the toast show before the host, which must be a
                // ProAct, closes. A user who has left by then has no host to close.
                Handler().postDelayed({
                    (context as ProAct?)?.finish()
                }, 1000)

            }

            override fun onRequestError(msg: String) {

            }

            override fun onRequestFinish() {
                hideLoading()
            }

        })
    }

    /**
     * 倒计时
     */
    override fun onLoading() {
        // The count is decremented before it is displayed. The first tick shows 59S, and the
        // button re-enables on the 60th tick, about 60 seconds at the 1000 ms delay.
        countTime -= 1

        requireView().findViewById<RegularTextView>(R.id.tv_get_code).text = "${countTime}S"
        // Clickability and background are reapplied on every tick, keeping the button disabled
        // even if the text watcher changed its background meanwhile.
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).isClickable = false
        requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_gray_5)

        // At zero the counter is reset for the next request, and the thread is stopped so that no
        // further ticks arrive.
        if (countTime == 0) {
            countTime = 60
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).text = "重新发送"
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).isClickable = true
            requireView().findViewById<RegularTextView>(R.id.tv_get_code).setBackgroundResource(R.drawable.base_radius_button_theme_5)

            mTiming!!.stopThread()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()

        // Stopping the timer here keeps onLoading, which calls requireView, from ticking after the
        // fragment is gone. Nulling it gives a later code request a fresh thread.
        if (mTiming != null) {
            countTime = 60
            mTiming!!.stopThread()
            mTiming = null
        }
    }

    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_user_phone_reset
    }

}
