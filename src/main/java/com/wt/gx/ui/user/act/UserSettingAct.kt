/*
 * A settings screen that shows the signed-in user's profile, taken from the launching intent or
 * fetched with a request, and offers password and mobile edits, WeChat binding, agreement pages,
 * customer-service contact, cache clearing, logout and account cancellation. Fetched data passes
 * through showUserInfo, which stores it in mUserInfo and fills the rows; most click handlers do
 * nothing until that field is set. WeChat binding sets mPlatform, authorizes through UMShareAPI,
 * and lets authListener pass the openid to onBindOrUnbindAction, which reloads the profile on
 * success. Unbinding goes through unBindTips with an empty id. Logout and cancellation share one
 * teardown: stop music, clear SPUtils, open login, restore the agreement flag, then finish.
 */
package com.wt.gx.ui.user.act

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.Gson
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.music.MusicManager
import com.valtavia.library.weight.font.MediumTextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.wt.gx.R
import com.wt.gx.config.Configs
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.UserInfoResp
import com.wt.gx.interface_.IAuthInfoInterface
import com.wt.gx.presenter.AuthInfoPresenter
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.gx.ui.WebViewAct
import com.wt.gx.utils.CallPhoneUtil
import com.wt.gx.utils.dialog.KefuDialog
import com.wt.gx.utils.dialog.TipsDialog
import com.wt.gx.utils.helper.DataCleanHelper
import com.wt.gx.utils.helper.SaveImageHelper

import java.util.HashMap

import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * 功能：个人设置
 */
class UserSettingAct:ProAct(), IAuthInfoInterface {

    /**
     * Filled by initData from the intent, or by showUserInfo after a load or refresh. It stays
     * null until one of them succeeds, and the edit, bind and QR handlers return early while it is
     * null.
     */
    private var mUserInfo:UserInfoResp? = null
    /**
     * Only the WeChat click handler assigns it, always to 1. onBindOrUnbindAction sends it as
     * dx_type and uses it to choose which openid key to send.
     */
    private var mPlatform:Int = 0                           //第三方授权平台
    /**
     * Created on the first agreement or policy click, with this activity as the
     * IAuthInfoInterface, so the loaded text comes back through setAuthInfo.
     */
    var mAuthInfoPresenter: AuthInfoPresenter? = null

    //保存二维码所需权限
    private val permissionsGroups = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

    override fun getLayoutId() = R.layout.act_user_setting

    /**
     * Hides the hotline text, its divider and the cache row. showUserInfo still writes their
     * texts, so the rows only need to be made visible again.
     */
    override fun initView() {
        setTitle("设置")

        initRefreshView()

        //客服热线
        findViewById<TextView>(R.id.text_kefu_moblie).visibility = View.GONE
        findViewById<View>(R.id.v_line).visibility = View.GONE

        //清空缓存
        findViewById<RelativeLayout>(R.id.cache_layout).visibility = View.GONE
    }

    /**
     * 初始化刷新控件
     */
    private fun initRefreshView(){
        // Only pull-to-refresh is enabled. Each refresh reloads the profile, and
        // onLoadUserInfoAction's onRequestFinish ends the refresh indicator whether the request
        // succeeds or fails.
        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setEnableLoadMore(false)

        findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
            .setOnRefreshListener {
                //请求接口
                onLoadUserInfoAction()
            }
    }

    override fun initListener() {
        //设置密码
        findViewById<RelativeLayout>(R.id.pwd_layout).setOnClickListener {
            // Nothing happens until mUserInfo is loaded. editType 1 selects the password edit, and
            // 2 the mobile edit. Both use showType 10.
            if (mUserInfo == null) return@setOnClickListener
            mUserInfo!!.editType = 1
            val bundle = Bundle()
            bundle.putInt("showType", 10)
            bundle.putSerializable("userInfo", mUserInfo)
            // Request code 9999 makes onActivityResult reload the profile when UserAct returns,
            // whatever its result code.
            onIntentForResult(UserAct::class.java,bundle,9999)
        }

        //设置手机号
        findViewById<RelativeLayout>(R.id.mobile_layout).setOnClickListener {
            if (mUserInfo == null) return@setOnClickListener
            mUserInfo!!.editType = 2
            val bundle = Bundle()
            bundle.putInt("showType", 10)
            bundle.putSerializable("userInfo", mUserInfo)
            // Uses the same 9999 code as the password row, so either edit triggers a profile
            // reload when UserAct returns.
            onIntentForResult(UserAct::class.java,bundle,9999)
        }

        //绑定微信
        findViewById<RelativeLayout>(R.id.bind_wx_layout).setOnClickListener {
            if (mUserInfo == null) return@setOnClickListener
            // Must be set before getPlatformInfo, because onBindOrUnbindAction reads it when the
            // auth callback arrives.
            mPlatform = 1
            val wxOpenId = mUserInfo!!.wx_openid
            // An empty wx_openid means the account has no WeChat binding, so this starts
            // authorization. Otherwise it asks whether to unbind.
            if(wxOpenId.isEmpty()){
                val isInstall = UMShareAPI.get(this@UserSettingAct)
                    .isInstall(this@UserSettingAct, SHARE_MEDIA.WEIXIN)
                HHLog.w("是否安装微信："+isInstall)
                if(!isInstall){
                    showToast("请下载微信APP")
                }else{
                    // This loading view is hidden in each of authListener's onComplete, onCancel
                    // and onError.
                    showLoading("")
                    UMShareAPI.get(this@UserSettingAct)
                        .getPlatformInfo(this@UserSettingAct,
                            SHARE_MEDIA.WEIXIN,
                            authListener)
                }
            }else{
                unBindTips()
            }
        }

        //服务协议
        findViewById<RelativeLayout>(R.id.service_layout).setOnClickListener {
            if(mAuthInfoPresenter == null){
                mAuthInfoPresenter = AuthInfoPresenter(this)
            }
            // Argument 1 asks for the service agreement. setAuthInfo gets the same number back and
            // uses it to pick the page title.
            mAuthInfoPresenter!!.onLoadAuthInfoAction(1)
        }

        //隐私政策
        findViewById<RelativeLayout>(R.id.policy_layout).setOnClickListener {
            if(mAuthInfoPresenter == null){
                mAuthInfoPresenter = AuthInfoPresenter(this)
            }
            mAuthInfoPresenter!!.onLoadAuthInfoAction(2)
        }

        //客服热线
        findViewById<TextView>(R.id.text_kefu_moblie).setOnClickListener {
            // A missing permission is requested with code 6666. onPermissionsGranted treats every
            // code other than 1111 as this call permission and opens the hotline dialog.
            if(hasPermission("android.permission.CALL_PHONE")){
                showKeFuDialog()
            }else{
                EasyPermissions.requestPermissions(this,
                    "申请拨打电话权限",
                    6666,
                    "android.permission.CALL_PHONE")
            }
        }

        //客服微信二维码
        findViewById<RelativeLayout>(R.id.kefu_layout).setOnClickListener {
            if (mUserInfo == null) return@setOnClickListener
            // showKeFuEwmDialog reads kefu_ewm with !!, so the null check above is what keeps it
            // from throwing.
            showKeFuEwmDialog()
        }

        //意见反馈
        findViewById<RelativeLayout>(R.id.feedback_layout).setOnClickListener {
            onIntent(UserFeedbackAct::class.java)
        }

        //退出登录
        findViewById<Button>(R.id.btn_login_out).setOnClickListener {
            val tips = TipsDialog(
                getContext(),
                object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        // The dialog's cancel button is the one labelled "退出" (set below), so
                        // logout runs on tv_cancel. Any other click, including "再看看", only closes
                        // the dialog.
                        if(view.id == R.id.tv_cancel){
                            // The current course fields are reset to -1 and "" only when a
                            // musicHelper exists. With no helper, nothing about music is touched.
                            val manager = MusicManager.getInstance()
                            val musicHelper = manager.musicHelper
                            musicHelper?.let {
                                it.onPauseMusic()
                                it.onStopMusic()
                                it.removeHomeMusicListener()

                                manager.mCurtCourseId = -1
                                manager.mCurtCatalogId = -1
                                manager.mCurtCatalogTitle = ""
                                manager.mCurtCourseImgUrl = ""
                            }

                            // SPUtils.clear wipes every stored value, including the agreement
                            // flag. That is why isAgreement is written back to true afterwards:
                            // writing it before the clear would lose it.
                            SPUtils.clear()
                            onIntent(UserLoginAct::class.java)
                            SPUtils.put(Configs.BaseKey.isAgreement, true)
                            // Finishing 500 ms after starting UserLoginAct leaves time for the
                            // login screen to open before this activity closes.
                            Handler().postDelayed({finish()},500)
                        }
                    }
                }
            )
            tips.show()
            tips.setTips("确定要退出登录吗？")
            tips.setCancelText("退出")
            tips.setConfirmText("再看看")
        }

        //清空缓存
        findViewById<TextView>(R.id.text_cache).setOnClickListener {
            // Clears the cache at once, then after one second hides the loading view and writes
            // the newly measured size back into text_cache.
            showLoading("",false,true)
            DataCleanHelper.clearAllCache(getContext())

            Handler().postDelayed({
                showToast("清除完成")
                hideLoading()
                val cacheSize = getTotalCache()
                HHLog.w("清除后缓存大小：$cacheSize")
                findViewById<TextView>(R.id.text_cache).text = cacheSize
            },1000)
        }

        //注销账号
        findViewById<RelativeLayout>(R.id.cancellation_layout)
            .setOnClickListener {
                val tips = TipsDialog(
                    getContext(),
                    object : TipsDialog.OnClick {
                        override fun click(view: View) {
                            // Unlike logout, the destructive action here is on tv_confirm.
                            // tv_cancel, labelled "不注销", only closes the dialog.
                            if(view.id == R.id.tv_confirm){
                                val manager = MusicManager.getInstance()
                                val musicHelper = manager.musicHelper
                                musicHelper?.let {
                                    it.onPauseMusic()
                                    it.onStopMusic()
                                    it.removeHomeMusicListener()

                                    manager.mCurtCourseId = -1
                                    manager.mCurtCatalogId = -1
                                    manager.mCurtCatalogTitle = ""
                                    manager.mCurtCourseImgUrl = ""
                                }

                                // Same teardown as logout, but here it runs on tv_confirm, which
                                // is labelled "注销".
                                SPUtils.clear()
                                onIntent(UserLoginAct::class.java)
                                SPUtils.put(Configs.BaseKey.isAgreement, true)
                                Handler().postDelayed({finish()},500)
                            }
                        }
                    }
                )
                tips.show()
                tips.setTipsTitle("账号注销")
                tips.setTips("注销后所有该账号对应行为和内容都将清空，不可恢复，是否注销账号")
                tips.setCancelText("不注销")
                tips.setConfirmText("注销")
            }
    }

    /**
     * A profile passed in the intent is shown without a request. With no intent extra, the screen
     * shows loading and fetches the profile, and the result fills the rows through showUserInfo.
     */
    override fun initData() {
        mUserInfo = getUserInfo()
        if(mUserInfo == null){
            showLoading("")
            onLoadUserInfoAction()
        }else{
            showUserInfo(mUserInfo)
        }
    }

    /**
     * 获取传递过来的数据
     * */
    private fun getUserInfo():UserInfoResp?{
        // Returns null when there are no extras or no "userInfo" key. The cast throws
        // ClassCastException if some other Serializable is stored under that key.
        val extras = intent.extras ?: return null
        val infoObj = extras.getSerializable("userInfo") ?: return null
        return infoObj as UserInfoResp
    }

    /**
     * 显示用户信息
     * */
    private fun showUserInfo(userinfo: UserInfoResp?){
        // A null profile only shows a toast. mUserInfo and every row keep their previous values.
        if(userinfo == null){
            showToast("会员信息有误")
            return
        }else{
            mUserInfo = userinfo
        }

        //绑定微信
        findViewById<MediumTextView>(R.id.text_bind_wx).text = if(userinfo.wx_openid.isEmpty()){
            "未绑定"
        }else{
            "已绑定"
        }

        //客服热线
        findViewById<TextView>(R.id.text_kefu_moblie).text = getKefuMobile()

        //清空缓存
        val cacheSize = getTotalCache()
        HHLog.w("清除前缓存大小：${cacheSize}")
        // The displayed text is whatever getTotalCache returns. That is the empty string when
        // DataCleanHelper throws.
        findViewById<TextView>(R.id.text_cache).text = cacheSize

        //账号注销是否显示
        if(userinfo.cancel_user == 0){
            // A cancel_user of 0 hides the cancellation row and its divider. Any other value, for
            // example 1 from the server, shows both.
            findViewById<View>(R.id.v_cancellation).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.cancellation_layout).visibility = View.GONE
        }else{
            findViewById<View>(R.id.v_cancellation).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.cancellation_layout).visibility = View.VISIBLE
        }
    }

    /**
     * 权限申请回调
     * */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsGranted(requestCode, perms)
        // Code 1111 comes from the QR dialog's storage request, so the image is saved now that
        // writing is allowed. Every other code, in practice 6666, is the call permission.
        if(requestCode == 1111){
            val url = mUserInfo!!.kefu_ewm
            SaveImageHelper(getContext()).savePic(url)
        }else{
            showKeFuDialog()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        super.onPermissionsDenied(requestCode, perms)

        // The same code split as the grant callback. A refused storage request and a refused call
        // request show different toasts.
        if(requestCode == 1111){
            showToast("二维码保存失败，请同意图片保存权限")
        }else{
            showToast("请同意拨打电话权限")
        }
    }

    /**
     * 拨打客服电话
     * */
    fun showKeFuDialog(){
        val tips = TipsDialog(getContext(),
            object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if(view.id == R.id.tv_confirm){
                        // Dials the number returned by getKefuMobile, the same number shown in the
                        // dialog body.
                        CallPhoneUtil.callPhoneToDial(getContext(), getKefuMobile())
                    }
                }
            }
        )
        tips.show()
        tips.setTipsTitle("客服热线")
        tips.setTips(getKefuMobile())
        tips.setCancelText("取消")
        tips.setConfirmText("确认")
    }

    /**
     * 打开客服微信二维码
     * */
    fun showKeFuEwmDialog(){
        val dialog = KefuDialog(
            getContext(), object : KefuDialog.OnClick {
                override fun click(view: View) {
                    // The permission is checked on every click. When it is missing, the save does
                    // not happen here but in onPermissionsGranted after the user allows it.
                    if(!hasPermissions(*permissionsGroups)){
                        EasyPermissions.requestPermissions(this@UserSettingAct,
                            "申请打开图片写入权限",
                            1111,
                            *permissionsGroups)
                    }else{
                        val url = mUserInfo!!.kefu_ewm
                        SaveImageHelper(getContext()).savePic(url)
                    }
                }
            })
        dialog.show()
        // The QR image URL is set right after show, from kefu_ewm, which was copied into the
        // profile in onLoadUserInfoAction.
        dialog.setKefuEwmUrl(mUserInfo!!.kefu_ewm)
    }



    /**
     * 解绑提示
     * */
    private fun unBindTips(){
        val tips = TipsDialog(
            getContext(),
            object : TipsDialog.OnClick {
                override fun click(view: View) {
                    if(view.id == R.id.tv_confirm){
                        // An empty id tells onBindOrUnbindAction to unbind. mPlatform is already 1
                        // from the WeChat click that opened this dialog.
                        onBindOrUnbindAction("")
                    }
                }
            }
        )
        tips.show()
        tips.setTips("确定要解除绑定吗？")
        tips.setCancelText("取消")
        tips.setConfirmText("解绑")
    }

    /**
     * 获取缓存大小
     * */
    internal fun getTotalCache(): String {
        // Any exception while measuring is printed and swallowed, so callers get "" instead of a
        // crash.
        var cacheSize = ""
        try {
            cacheSize = DataCleanHelper.getTotalCacheSize(getContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return cacheSize
    }

    /**
     * 获取会员信息
     * */
    private fun onLoadUserInfoAction(){
        // The request sends the stored uid and token. In the reply, "data" holds "userinfo" as
        // JSON plus cancel_user and kefu_ewm beside it, and both are copied onto the parsed bean.
        val reqMap = HashMap<String,String>()
        reqMap["uid"] = getUId().toString()
        reqMap["token"] = getToken()
        onRequestAction(HttpUrls.USER_INFO_URL,
            HttpUrls.getRequestBody(reqMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    val baseObj = JSONObject(response)
                    val data = baseObj.getJSONObject("data")
                    val userInfo = data.optString("userinfo")
                    val userInfoBean = Gson().fromJson(userInfo, UserInfoResp::class.java)
                    // optInt returns 0 when the key is absent, which hides the cancellation row in
                    // showUserInfo.
                    userInfoBean.cancel_user = data.optInt("cancel_user")
                    userInfoBean.kefu_ewm = data.optString("kefu_ewm")
                    showUserInfo(userInfoBean)
                }

                override fun onRequestError(response: String) {
                }

                // Runs after success or error alike. It hides the loading shown by initData or by
                // the cache and bind flows, and stops the pull-to-refresh.
                override fun onRequestFinish() {
                    hideLoading()
                    findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
                        .finishRefresh()
                }
            }
        )
    }

    /**
     * 绑定账号/解绑账号
     * */
    private fun onBindOrUnbindAction(openId:String){
        showLoading("")
        val reqMap = HashMap<String, String>()
        reqMap["uid"] = getUId().toString()
        reqMap["token"] = getToken()
        // Example: with mPlatform 1 and a non-empty openId, type is "2" and wx_openid carries the
        // id. With an empty openId, type is "1" and no openid key is sent.
        reqMap["dx_type"] = mPlatform.toString()    //1=微信登录，2=QQ登录，3=微博登录
        // An empty openId means unbind (type 1). unBindTips passes "" on purpose.
        if(openId.isEmpty()){
            reqMap["type"] = "1"                    //类型，1=解绑，2=绑定
        }else{
            reqMap["type"] = "2"
            if(mPlatform == 1){
                reqMap["wx_openid"] = openId
            }else if(mPlatform == 2){
                reqMap["qq_openid"] = openId
            }else{
                reqMap["wb_openid"] = openId
            }
        }
        onRequestAction(HttpUrls.USER_BIND_PLATFORM_URL,
            HttpUrls.getRequestBody(reqMap),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String, response: String) {
                    // msg is the server's message. Reloading the profile afterwards updates the
                    // bound or unbound label from the new wx_openid.
                    showToast(msg)
                    val baseObj = JSONObject(response)
                    onLoadUserInfoAction()
                }

                override fun onRequestError(response: String) {

                }

                override fun onRequestFinish() {
                    // Hides the loading view shown at the top of this method.
                    // onLoadUserInfoAction, started on success, does not show its own.
                    hideLoading()
                }
            }
        )
    }

    /**
     *  授权监听
     * */
    var authListener: UMAuthListener = object : UMAuthListener {
        // Receives UMShareAPI's result for the getPlatformInfo call made in the WeChat click
        // handler. Every branch except onStart hides the loading view shown before that call.
        override fun onCancel(platform: SHARE_MEDIA, action: Int) {
            showToast("取消授权")
            hideLoading()
        }

        override fun onComplete(platform: SHARE_MEDIA, action: Int, data: Map<String, String>) {
            HHLog.w(">>三方授权>>>>>>>>>>>>>>>>" + data.toString())
            hideLoading()
            // Other platforms supply the id under "uid", while WeChat's is read from "openid"
            // because the bind request sends it as wx_openid.
            var thirdId: String = data["uid"].toString()
            val name: String = data["name"].toString()
            if (platform === SHARE_MEDIA.WEIXIN) {
                thirdId = data["openid"].toString()
            }
            HHLog.w("授权成功：$thirdId")
            onBindOrUnbindAction(thirdId)
        }

        override fun onError(platform: SHARE_MEDIA, action: Int, t: Throwable) {
            HHLog.w("授权失败：" + t.message)
            showToast("授权失败")

            hideLoading()
        }

        override fun onStart(platform: SHARE_MEDIA) {

        }
    }

    /**
     * 第三方回调
     * */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to UMShareAPI, because the WeChat authorization result reaches
        // authListener only through this call. Only afterwards is the 9999 code from the edit rows
        // checked.
        UMShareAPI.get(this).onActivityResult(requestCode,resultCode,data)
        if(requestCode == 9999){
            onLoadUserInfoAction()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels requests through ProAct's onCancelRequest after the base class has handled
        // destruction.
        onCancelRequest()
    }

    /**
     * 服务协议、隐私政策
     * */
    override fun setAuthInfo(type: Int, authContent: String) {
        // type 1 and 2 match the arguments of onLoadAuthInfoAction in the agreement and policy
        // click handlers. Any other type opens WebViewAct with content but no title.
        val bundle = Bundle()
        bundle.putString("content",authContent)
        if(type == 2){
            bundle.putString("title","隐私政策")
        }else if(type == 1){
            bundle.putString("title","服务协议")
        }
        onIntent(WebViewAct::class.java, bundle)
    }
}
