/*
 * Base activity that screens extend. It registers itself with the app's activity manager when
 * created and forces portrait on each resume. It reads login state from SPUtils and checks runtime
 * permissions through EasyPermissions. It sends OkGo POST and multipart upload requests whose
 * results reach an IRequestCallback. Every request is tagged with the activity, so onDestroy can
 * cancel all of them through onCancelRequest, which also removes the activity that onCreate added.
 * Replies are parsed as a JSON envelope with code and msg fields, and the code decides whether the
 * caller gets success, an error, or a forced return to login.
 */
package com.wt.gx.pro

import android.Manifest
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig
import com.wt.gx.R
import com.wt.gx.app.Apps
import com.wt.gx.config.Configs
import com.wt.gx.http.HttpUrls
import com.wt.gx.ui.user.act.UserLoginAct
import com.wt.gx.utils.dialog.TipsDialog
import java.io.File
import java.text.DecimalFormat
import java.util.Calendar
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject
import pub.devrel.easypermissions.EasyPermissions

abstract class ProAct : MusicControllerAct(), EasyPermissions.PermissionCallbacks {

    /**
     * Checked together by the no-argument hasPermissions, which returns true
     * only if all four are granted. MANAGE_EXTERNAL_STORAGE is no runtime permission (the user
     * grants it in the system settings), so it is not among them.
     */
    private val permissionsGroup = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with removeActivity in onCancelRequest, which onDestroy calls, so the manager
        // holds an activity only between its creation and its destruction.
        Apps.getActivityManager().addActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a screen whose orientation was changed is set back to portrait
        // each time it returns to the foreground.
        if (requestedOrientation != SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Each getter reads a stored preference and casts it to the type of its default. The defaults
     * (false, -1, empty string, 1) are what a cleared store yields, for example after
     * SPUtils.clear in the 501 branch of onRequestAction.
     */
    fun isLogin(): Boolean = SPUtils.get(Configs.BaseKey.isLogin, false) as Boolean
    fun getUId(): Int = SPUtils.get(Configs.BaseKey.UID, -1) as Int
    fun getToken(): String = SPUtils.get(Configs.BaseKey.TOKEN, "") as String
    fun getUserType(): Int = SPUtils.get(Configs.BaseKey.USER_TYPE, 1) as Int
    fun getKefuMobile(): String = SPUtils.get(Configs.BaseKey.KEFU_PHONE, "") as String
    /**
     * Unlike the getters above it, this returns a constant from Configs rather than a stored
     * preference.
     */
    fun getWXAppID() = Configs.BaseKey.WX_APPID


    //验证权限
    fun hasPermission(permission: String): Boolean {
        return EasyPermissions.hasPermissions(this, permission)
    }

    /**
     * Returns true only when every listed permission is granted, so a single missing one makes it
     * false.
     */
    fun hasPermissions(vararg permissions: String): Boolean {
        return EasyPermissions.hasPermissions(this, *permissions)
    }


    /**
     * Checks the whole permissionsGroup at once, using the same all-or-nothing rule as the vararg
     * overload.
     */
    fun hasPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *permissionsGroup)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        // Forwarding the result to EasyPermissions is what leads it to call onPermissionsGranted
        // or onPermissionsDenied below on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Empty here, so nothing happens on grant unless a subclass overrides this method.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * 当前年
     */
    fun getCurrentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)


    /**
     * 当前月
     */
    fun getCurrentMonth(): Int = Calendar.getInstance().get(Calendar.MONTH) + 1


    /**
     * 当前日
     */
    fun getCurrentDay(): Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)


    /**
     * 当前小时
     */
    fun getCurrentHour(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)


    /**
     * 当前分钟
     */
    fun getCurrentMinute(): Int = Calendar.getInstance().get(Calendar.MINUTE)


    /**
     * 当前秒
     */
    fun getCurrentSecond(): Int = Calendar.getInstance().get(Calendar.SECOND)

    /**
     * 是否登录
     */
    fun isValidaLogin(): Boolean {

        // Login counts as valid only when a token and a UID are both stored; the isLogin flag is
        // not consulted. An empty token or a UID of -1 is exactly what a cleared store returns.
        if (getToken().isEmpty() || getUId() == -1) {

            // Only the confirm button opens UserLoginAct; this listener ignores a click on any
            // other view.
            val tipsDialog =
                TipsDialog(getContext(), object : TipsDialog.OnClick {
                    override fun click(view: View) {
                        if (view.id == R.id.tv_confirm) {
                            onIntent(UserLoginAct::class.java)
                        }
                    }
                })
            tipsDialog.show()
            tipsDialog.setTips("检测到您还未登录，是否要去登录？")
            tipsDialog.setConfirmText("去登录")

            // Returns false as soon as the dialog is shown, without waiting for the user's choice,
            // so callers must stop their action at this point.
            return false
        } else {

            return true
        }

    }

    /**
     * 格式化两位小数
     */
    fun stringToFormat(str: String): String {

        if (str.isEmpty()) {

            return "0.00"
        }
        // The pattern keeps at least one integer digit and exactly two decimals: "3.456" gives
        // 3.46 and ".5" gives 0.50.
        val df = DecimalFormat("#0.00")

        return df.format(str.toDouble())
    }

    /**
     * 初始化第三方SDK
     */

    fun initSDK() {

        // UMeng is the only SDK set up here.
        initUMeng()


    }

    /**
     * 初始化友盟sdk
     */
    fun initUMeng() {
        // preInit runs before init, and both calls use the same key and channel.
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "Umeng")
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "")

        // Registers the WeChat app ID from Configs with the UMeng share platform; the next line
        // names the FileProvider authority that the platform is given.
        PlatformConfig.setWeixin(Configs.BaseKey.WX_APPID, "YOUR_WX_APP_SECRET")

        PlatformConfig.setWXFileProvider("com.wt.gx.fileprovider")

    }


    /**
     * 执行post请求
     * @param url 完整接口地址
     * @param body 参数体
     */
    open fun onRequestAction(url: String?, body: RequestBody?, action: IRequestCallback?) {
        // Tagging the request with this activity is what lets onCancelRequest cancel it later.
        OkGo.post<String>(url)
            .tag(this)
            .upRequestBody(body)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    // Formatting and logging the body run on a separate thread, so the callback
                    // does not wait for the JSON to be formatted.
                    Thread {
                        HHLog.e(url + ">>>result：" + JsonFormat.format(response.body()))
                    }.start()

                    // When action is null, the reply is only logged: no toast is shown and no
                    // login redirect happens.
                    if (action != null) {
                        try {
                            val obj = JSONObject(response.body())
                            val code = obj.getInt("code")
                            val msg = obj.getString("msg")
                            // Code 201 is a business error, so msg is shown and passed to
                            // onRequestError. Code 501 logs the user out. Every other code,
                            // including 200, counts as success.
                            if (code == 201) {
                                showToast(msg)
                                action.onRequestError(msg)
                            } else if (code == 501) {
                                hideLoading()
                                showToast(msg)

                                // Clearing removes the login keys, so getToken and getUId fall
                                // back to their empty defaults. The agreement flag is written back
                                // so that it survives the clear. In this case the caller gets
                                // neither success nor error, only onRequestFinish.
                                SPUtils.clear()
                                SPUtils.put(Configs.BaseKey.isAgreement, true)
                                // Opens the login screen 500 ms after the toast, through a Handler
                                // bound to the looper of the calling thread.
                                Handler().postDelayed({
                                    onIntent(UserLoginAct::class.java)
                                }, 500)
                            } else {
                                action.onRequestSuccess(msg, response.body())
                            }

                        } catch (e: JSONException) {
                            // A body that is not a JSON envelope is only logged, so the caller
                            // gets neither success nor error, only onRequestFinish.
                            e.printStackTrace()
                        }
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e(url + ">>>errorCode:" + response.code() + "，errorMessage：" + (response.message()))
                    if (action != null) {
                        // A null body shows the network-error toast and passes that text as the
                        // error. Otherwise the raw body is passed as the error.
                        if (response.body() == null) {
                            showToast(resources.getString(R.string.network_error))
                            action.onRequestError(resources.getString(R.string.network_error))
                        } else {
                            action.onRequestError(response.body())
                        }

                    }
                }

                override fun onFinish() {

                    // onFinish runs after either success or error, so the loading indicator is
                    // hidden and onRequestFinish is called in both cases.
                    hideLoading()
                    if (action != null) {
                        action.onRequestFinish()
                    }

                }
            })

    }


    /**
     * 上传图片
     */
    open fun onRequestUploadIMGAction(url: String, httpKey: String, action: IRequestCallback) {

        // Here url is a local file path, not an endpoint. A missing file returns early with a
        // toast and calls no callback, not even onRequestFinish.
        val file = File(url)
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        val fileList: MutableList<File> = mutableListOf()
        fileList.add(file)
        val params = HttpParams()
        // The single file is sent under the form field named by httpKey.
        params.putFileParams(httpKey, fileList)
        // Posts to the fixed image-upload endpoint as a multipart request.
        OkGo.post<String>(HttpUrls.UPLOAD_IMG_URL)
            .params(params)
            .tag(this)
            .isMultipart(true)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    HHLog.e("上传文件：" + response.body())

                    // Only code 200 counts as success here, and other codes only show a toast. A
                    // body that is no envelope (an error page) is passed as the error, as onError does.
                    try {
                        val obj = JSONObject(response.body())
                        val code = obj.getInt("code")
                        val msg = obj.getString("msg")
                        if (code == 200) {
                            action.onRequestSuccess(msg, response.body())
                        } else {
                            showToast(msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        action.onRequestError(response.body())
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e("上传文件>>>onError：" + response.message())
                    if (action != null) {
                        if (response.body() == null) {
                            showToast(resources.getString(R.string.network_error))
                            action.onRequestError(resources.getString(R.string.network_error))
                        } else {
                            action.onRequestError(response.body())
                        }

                    }
                }

                // Unlike onRequestAction, this onFinish does not call hideLoading, so a caller
                // that showed loading has to hide it itself.
                override fun onFinish() {
                    if (action != null) {
                        action.onRequestFinish()
                    }

                }

            })
    }


    /**
     * 上传文件
     */
    open fun onRequestUploadFileAction(url: String, httpKey: String, action: IRequestCallback) {
        // Follows the same flow as onRequestUploadIMGAction, apart from this log line and the
        // UPLOAD_FILE_URL endpoint.
        HHLog.e("上传文件地址：$url")

        val file = File(url)
        if (!file.exists()) {
            showToast("文件地址有误")
            return
        }
        val fileList: MutableList<File> = mutableListOf()
        fileList.add(file)
        val params = HttpParams()
        params.putFileParams(httpKey, fileList)
        OkGo.post<String>(HttpUrls.UPLOAD_FILE_URL)
            .params(params)
            .tag(this)
            .isMultipart(true)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    HHLog.e("上传文件：" + response.body())

                    try {
                        val obj = JSONObject(response.body())
                        val code = obj.getInt("code")
                        val msg = obj.getString("msg")
                        if (code == 200) {
                            action.onRequestSuccess(msg, response.body())
                        } else {
                            showToast(msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        action.onRequestError(response.body())
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e("上传文件>>>onError：" + response.message())
                    if (action != null) {
                        if (response.body() == null) {
                            showToast(resources.getString(R.string.network_error))
                            action.onRequestError(resources.getString(R.string.network_error))
                        } else {
                            action.onRequestError(response.body())
                        }

                    }
                }

                override fun onFinish() {
                    if (action != null) {
                        action.onRequestFinish()
                    }

                }

            })
    }


    /**
     * 取消请求
     */
    open fun onCancelRequest() {
        // Cancels only the OkGo requests tagged with this activity; requests started by other
        // screens keep running.
        OkGo.getInstance().cancelTag(this)
        Runtime.getRuntime().gc()
        Apps.getActivityManager().removeActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs the cleanup in onCancelRequest each time the activity is destroyed.
        onCancelRequest()

    }
}
