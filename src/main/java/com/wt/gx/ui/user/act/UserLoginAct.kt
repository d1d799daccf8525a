/*
 * Hosts the login screens as swappable fragments in `content_container` and completes sign-in,
 * either from the fragments or through third-party authorization with the UMeng share SDK. When a
 * login flag is already set, it opens `HomeTabAct` and finishes after 500 ms. Third-party login
 * runs `onLoginOtherAction`, then a platform authorize method, then `authListener.onComplete`,
 * then `onOtherLoginAction`, which posts the platform id to the server. A bound account goes to
 * `onLoginSuccess`, which stores the session values and opens the home tab. An unbound one gets
 * `LoginBindPhoneFragment`, built from the type, openid and nickname kept in the fields. Agreement
 * text is fetched by `AuthInfoPresenter` and comes back through `setAuthInfo`, which opens
 * `WebViewAct`.
 */
package com.wt.gx.ui.user.act

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.google.gson.Gson
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import com.wt.gx.R
import com.wt.gx.config.Configs
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.interface_.IAuthInfoInterface
import com.wt.gx.presenter.AuthInfoPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.pro.ProFragment
import com.wt.gx.ui.HomeTabAct
import com.wt.gx.ui.WebViewAct
import com.wt.gx.ui.user.fragment.LoginBindPhoneFragment
import com.wt.gx.ui.user.fragment.LoginPwdFragment
import com.wt.gx.utils.pay.wxpay.WXPayUtils

import java.util.HashMap

import org.json.JSONObject

class UserLoginAct : ProAct(), IAuthInfoInterface {

    /**
     * Written by `onOtherLoginAction`; together with `mOpenId` and `mNickName` it is passed to
     * `LoginBindPhoneFragment` when the account is not yet bound.
     */
    var mType: Int = 0 //类型：1、微信 2、qq 3、微博
    var mOpenId = "" //第三方openId
    var mNickName = "" //昵称
    /**
     * Created on the first `onQueryXieYi` call and reused after that.
     */
    var mAuthInfoPresenter: AuthInfoPresenter? = null

    override fun getLayoutId(): Int {
        return R.layout.act_entry
    }

    override fun initView() {
        hideToolbar()
        // A logged-in user is sent on to the home tab and this activity closes after 500 ms;
        // otherwise the password fragment is the first screen.
        if (isLogin()) {
            onIntent(HomeTabAct::class.java)
            Handler().postDelayed(Runnable {
                finish()
            }, 500)
        } else {
            addContainerFragment(R.id.content_container, LoginPwdFragment())
        }
    }

    override fun initData() {

    }

    override fun initListener() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result to the share SDK so it can deliver the platform's authorization
        // result to `authListener`.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 切换页面
     */
    fun onReplaceContainerFragment(fragment: ProFragment) {
        replaceContainerFragment(R.id.content_container, fragment)
    }

    /**
     * 登录成功跳转
     */
    fun onLoginSuccess(userInfo: UserInfoResp) {
        closeAllActivity(UserLoginAct::class.java)
        // Stores the login flag, uid, token and user type before opening the home tab, then closes
        // this screen after 500 ms, the same exit as the logged-in path in `initView`.
        SPUtils.put(Configs.BaseKey.isLogin, true)
        SPUtils.put(Configs.BaseKey.UID, userInfo.uid)
        SPUtils.put(Configs.BaseKey.TOKEN, userInfo.token)
        SPUtils.put(Configs.BaseKey.USER_TYPE, userInfo.user_type)
        onIntent(HomeTabAct::class.java)
        Handler().postDelayed(Runnable {
            finish()
        }, 500)
    }

    /**
     * 第三方登录处理
     */
    fun onLoginOtherAction(vId: Int) {
        initSDK()
        val config = UMShareConfig()
        // Makes the SDK run authorization when user info is requested by `getPlatformInfo`.
        config.isNeedAuthOnGetUserInfo(true)
        UMShareAPI.get(this).setShareConfig(config)
        // Only the WeChat icon's id starts authorization. Any other id just sets up the SDK.
        if (vId == R.id.linear_wei) {
            onWeChatAuthorizationAction()
        }
    }

    //微信未安装，请下载微信
    fun onWeChatAuthorizationAction() {
        // WeChat and Weibo stop with a toast when the app is missing; the QQ path below only logs
        // its install check and requests authorization anyway.
        val isWeChatInstall = WXPayUtils.isWxAppInstalled(getContext())
        HHLog.w("是否安装微信：" + isWeChatInstall)
        if (isWeChatInstall) {
            showLoading("")
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener)
        } else {
            showToast("请下载微信APP")
            return
        }
    }

    //QQ授权
    fun onQQAuthorizationAction() {
        val isQQInstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.QQ)
        HHLog.w("是否安装QQ：" + isQQInstall)
        showLoading("")
        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener)
    }

    //微博未安装，请下载微博
    fun onSinaAuthorizationAction() {
        val isSinaInstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.SINA)
        HHLog.w("是否安装微博：" + isSinaInstall)
        if (isSinaInstall) {
            showLoading("")
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, authListener)
        } else {
            showToast("请下载微博APP")
            return
        }
    }

    //第三方授权回调
    var authListener: UMAuthListener = object : UMAuthListener {
        override fun onStart(platform: SHARE_MEDIA) {

        }

        override fun onComplete(platform: SHARE_MEDIA, action: Int, data: Map<String, String>) {
            HHLog.e("第三方授权>>>>>" + data.keys.toString())
            hideLoading()
            // A missing key gives the text "null" rather than an exception.
            var uId = data["uid"].toString()
            var name = data["name"].toString()
            HHLog.w("授权成功：" + uId)
            // For WeChat the openid replaces uid as the id sent on. QQ keeps uid, and every other
            // platform, Weibo included, becomes type 3.
            if (platform == SHARE_MEDIA.WEIXIN) {
                mType = 1
                uId = data["openid"].toString()
            } else if (platform == SHARE_MEDIA.QQ) {
                mType = 2
            } else {
                mType = 3
            }
            onOtherLoginAction(mType, uId, name)
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            HHLog.w("授权失败：" + t.message)
            showToast("授权失败")
            hideLoading()
        }

        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            showToast("取消授权")
            hideLoading()
        }
    }

    /**
     * 第三方登录请求
     * @param type:类型：1、微信 2、qq 3、微博
     * @param openId:第三方ID
     * @param nickName:昵称
     */
    private fun onOtherLoginAction(type: Int, openId: String, nickName: String) {
        mType = type
        mNickName = nickName
        mOpenId = openId
        showLoading("")
        var map = HashMap<String, String>()
        // The id's parameter name follows the type: 1 goes to `wx_openid`, 2 to `qq_openid`, and
        // any other value to `wb_openid`.
        map["three_type"] = mType.toString()
        map["username"] = nickName
        if(type == 1)
            map["wx_openid"] = openId
        else if(type == 2)
            map["qq_openid"] = openId
        else
            map["wb_openid"] = openId
        onRequestAction(HttpUrls.LOGIN_OTHER_URL, HttpUrls.getRequestBody(map), object : IRequestCallback {
            override fun onRequestSuccess(msg: String, response: String) {
                val jsObj = JSONObject(response)
                // Only code 200 goes on. Any other code does nothing here apart from the
                // `hideLoading` in `onRequestFinish`.
                if (jsObj.getInt("code") == 200) {
                    val resp = Gson().fromJson<UserInfoResp>(jsObj.getString("data"), UserInfoResp::class.java)
                    // `is_bang` 1 logs the user in directly; any other value opens the
                    // phone-binding screen with the values saved above.
                    if(resp.is_bang == 1){
                        showToast(msg)
                        onLoginSuccess(resp)
                    }else{
                        onReplaceContainerFragment(LoginBindPhoneFragment(mType, mOpenId, mNickName))
                    }
                }
            }

            override fun onRequestError(msg: String) {
            }

            override fun onRequestFinish() {
                hideLoading()
            }
        })
    }

    /**
     * 协议信息
     * @param type:1、用户协议  2、隐私协议
     */
    fun onQueryXieYi(type : Int){
        if(mAuthInfoPresenter == null)
            mAuthInfoPresenter = AuthInfoPresenter(this)
        showLoading("")
        mAuthInfoPresenter!!.onLoadAuthInfoAction(type)
    }

    override fun setAuthInfo(type: Int, authContent: String) {
        var bundle = Bundle()
        bundle.putString("content", authContent)
        // Type 2 is titled 隐私政策 and type 1 服务协议; any other type opens `WebViewAct` with content
        // but no title.
        if (type == 2) {
            bundle.putString("title", "隐私政策")
        } else if (type == 1) {
            bundle.putString("title", "服务协议")
        }
        onIntent(WebViewAct::class.java, bundle)
    }
}
