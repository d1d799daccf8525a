/*
 * Password login screen that runs inside UserLoginAct and hands every outcome back to that
 * activity. The agreement flag isSelect gates both password login and third-party login. A valid
 * login click calls the activity's initSDK, then posts the mobile and password. When the response
 * code is 200, the "data" field is parsed into UserInfoResp and passed to onLoginSuccess. Code
 * login and forgot-password leave the screen by replacing the container fragment or by opening
 * UserValidaAct.
 */
package com.wt.gx.ui.user.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.gson.Gson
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
import com.wt.gx.ui.user.act.UserValidaAct
import org.json.JSONObject

class LoginPwdFragment : ProFragment() {
    override fun getRootLayoutResID(): Int {
        return R.layout.fragment_login_pwd
    }

    override fun initData() {
    }

    override fun initView() {
        hideToolbar()
    }

    override fun processLogic(savedInstanceState: Bundle?) {
    }

    /**
     * Agreement state; it starts false for each new instance and changes only through the
     * image_login_check click handler, so the user must tick it before any login.
     */
    var isSelect = false
    override fun initListener() {
        requireView().findViewById<MediumTextView>(R.id.btn_login).setOnClickListener(onLoginListener)
        requireView().findViewById<RegularTextView>(R.id.text_login_code).setOnClickListener(onLoginCodeListener)
        requireView().findViewById<RegularTextView>(R.id.text_forget_pwd)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    //忘记密码 跳转验证码编辑页面
                    val bundle = Bundle()
                    // The trimmed phone text is passed unchecked, so an empty string can reach
                    // UserValidaAct.
                    bundle.putString("mobile", getPhoneText())
                    onIntent(UserValidaAct::class.java, bundle)
                }
            })
        requireView().findViewById<ImageView>(R.id.linear_wei).setOnClickListener(onLoginOtherListener)


        requireView().findViewById<RegularTextView>(R.id.text_login_check)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tapping the label forwards to the image's handler, so the flag and the icon
                    // change in one place.
                    requireView().findViewById<ImageView>(R.id.image_login_check).callOnClick()
                }
            })
        requireView().findViewById<ImageView>(R.id.image_login_check)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The flag flips first and the icon then follows it: true shows
                    // pic_agree_select, false shows pic_agree_normal.
                    isSelect = !isSelect
                    if (isSelect) {
                        requireView().findViewById<ImageView>(R.id.image_login_check)
                            .setImageResource(R.mipmap.pic_agree_select)
                    } else {
                        requireView().findViewById<ImageView>(R.id.image_login_check)
                            .setImageResource(R.mipmap.pic_agree_normal)
                    }
                }
            })

        requireView().findViewById<RegularTextView>(R.id.text_register_xie)
            .setOnClickListener(object : View.OnClickListener {
                // The two agreement labels differ only in the number they pass to onQueryXieYi: 1
                // here and 2 for text_register_xie1.
                override fun onClick(v: View?) {
                    (context as UserLoginAct).onQueryXieYi(1)
                }
            })
        requireView().findViewById<RegularTextView>(R.id.text_register_xie1)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    (context as UserLoginAct).onQueryXieYi(2)
                }
            })
    }

    /**
     * 三方登录
     */
    private val onLoginOtherListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Third-party login checks only the agreement flag and then passes the tapped view's
            // id to the activity.
            if (!isSelect) {
                showToast("请勾选并同意服务使用协议和隐私政策")
                return
            }
            (context as UserLoginAct).onLoginOtherAction(v.id)
        }
    }

    /**
     * 登录
     */
    private val onLoginListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // The checks run in order (agreement, then phone, then password); the first failure
            // shows a toast and returns before any request.
            if (!isSelect) {
                showToast("请勾选并同意服务使用协议和隐私政策")
                return
            }
            if (getPhoneText().isEmpty()) {
                showToast("请输入手机号码")
                return
            }
            if (getPwdText().isEmpty()) {
                showToast("请输入密码")
                return
            }
            (context as UserLoginAct).initSDK()
            // The activity's initSDK is always called before the login request is built.
            onLoginAction()
        }
    }

    /**
     * 验证码登录
     */
    private val onLoginCodeListener: View.OnClickListener = object : View.OnClickListener {
        // Code login swaps in LoginCodeFragment with false; the register listener below uses true.
        override fun onClick(v: View) {
            (context as UserLoginAct).onReplaceContainerFragment(LoginCodeFragment(false))
        }
    }

    //用户注册
    private val onRegisterListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            (context as UserLoginAct).onReplaceContainerFragment(LoginCodeFragment(true))
        }
    }


    /**
     * 获取手机
     */
    private fun getPhoneText(): String {
        // Input is trimmed, so text made only of spaces counts as empty in the login checks.
        return requireView().findViewById<MediumCustomEditText>(R.id.text_account)
            .getText().toString().trim()
    }

    /**
     * 获取密码
     */
    private fun getPwdText(): String {
        return requireView().findViewById<MediumEditView>(R.id.et_pwd).getText()
            .toString().trim()
    }

    /**
     * 密码登录接口
     */
    private fun onLoginAction() {
        // The loading indicator stays up until onRequestFinish hides it.
        showLoading("")
        val params: MutableMap<String, String> = HashMap()
        params["mobile"] = getPhoneText()
        params["password"] = getPwdText()
        onRequestAction(HttpUrls.LOGIN_PWD_URL, HttpUrls.getRequestBody(params), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                // The body's own code is checked after transport success: only 200 continues, and
                // any other code shows nothing here.
                val jsonObject = JSONObject(response)
                if (jsonObject.getInt("code") == 200) {
                    showToast(msg)
                    // The "data" field is read as a string and then parsed by Gson into
                    // UserInfoResp.
                    val resp = Gson().fromJson<UserInfoResp>(
                        jsonObject.getString("data"),
                        UserInfoResp::class.java
                    )
                    (context as UserLoginAct).onLoginSuccess(resp)
                }
            }

            override fun onRequestFinish() {
                hideLoading()
            }

            override fun onRequestError(response: String) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pending request is cancelled through onCancelRequest once the fragment is being
        // destroyed.
        onCancelRequest()
    }
}
