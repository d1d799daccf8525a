/*
 * Lets the user set a new password. The complete button checks that both trimmed entries are
 * non-empty and equal. It then posts the mobile number, both passwords and a verification code to
 * the forget-password endpoint; the number and code come from the launching intent's "userPhone"
 * and "verifyCode" extras. On success it toasts the server message and closes the screen after 500
 * ms, loading is hidden when the request finishes, and pending requests are cancelled in
 * onDestroy.
 */
package com.wt.gx.ui.user.act

import android.os.Handler
import android.view.View
import android.widget.Button
import com.valtavia.library.weight.font.MediumEditView
import com.wt.gx.R
import com.wt.gx.http.HttpUrls
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import org.json.JSONObject

//重设密码
class UserPwdSettingAct : ProAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_user_setting_pwd
    }

    override fun initView() {
        setTitle("")
    }

    override fun initData() {}

    override fun initListener() {
        findViewById<Button>(R.id.btn_complete).setOnClickListener(onChangeListener)
    }

    //完成
    private val onChangeListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // Checks run in order and return at the first failure, so only one toast shows;
            // whitespace-only input counts as empty because the getters trim.
            if (pwdText.length == 0) {
                showToast("请输入密码")
                return
            }
            if (pwdAgainText.length == 0) {
                showToast("请再次输入密码")
                return
            }
            if (pwdText != pwdAgainText) {
                showToast("两次输入的密码不相同")
                return
            }
            onChangePwdAction()
        }
    }

    private //第一次输入的密码
    /**
     * Read from the view on every access, so validation and the request both see the current text.
     */
    val pwdText: String
        get() = (findViewById<MediumEditView>(R.id.text_pwd)).text.toString().trim()

    private //第二次输入的密码
    val pwdAgainText: String
        get() = (findViewById<MediumEditView>(R.id.edit_pwd_again)).text.toString().trim()

    private //获取用户手机号码
    val userMobile: String
        get() {
            val bundle = intent.extras
            // Throws if the activity has no extras; a missing key becomes the string "null".
            return bundle!!.getString("userPhone").toString()
        }

    //修改密码
    private fun onChangePwdAction() {
        showLoading("")
        val params: MutableMap<String, String> = HashMap<String, String>()
        params.put("mobile", userMobile)
        params.put("password", pwdText)
        params.put("re_password", pwdAgainText)
        params.put("yzm", intent.extras!!.getString("verifyCode").toString())
        onRequestAction(HttpUrls.USER_FORGET_PWD_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val json = JSONObject(response)
                json.getInt("code")
                showToast(msg)
                Handler().postDelayed(Runnable { this@UserPwdSettingAct.finish() }, 500)
            }

            override fun onRequestError(response: String?) {}
            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        onCancelRequest()
    }
}
