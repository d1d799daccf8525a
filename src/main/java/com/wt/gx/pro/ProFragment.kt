/*
 * Provides an abstract base for fragments that keep session values (user id, token, user type,
 * support phone, name, header) in SPUtils, check login, format amounts, report permission state
 * and run OkGo POST requests. Every request is tagged with the fragment, so onDestroy cancels
 * outstanding calls through onCancelRequest. onRequestAction reads the JSON envelope's code and
 * msg: 201 shows msg and stops, 501 clears preferences and opens the login screen after half a
 * second, and other codes reach the IRequestCallback. Uploads post one file as multipart and pass
 * only code 200 to the callback.
 */
package com.wt.gx.pro

import android.os.Handler
import android.view.View

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpParams
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.base.BaseFragment
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.utils.log.JsonFormat
import com.wt.gx.R
import com.wt.gx.config.Configs
import com.wt.gx.http.HttpUrls
import com.wt.gx.ui.user.act.UserLoginAct
import com.wt.gx.utils.dialog.TipsDialog

import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Calendar

import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import pub.devrel.easypermissions.EasyPermissions

/**
 * EasyPermissions is the permission callback target so that onRequestPermissionsResult can hand
 * results back here; the granted and denied hooks are left empty.
 */
abstract class ProFragment:BaseFragment(), EasyPermissions.PermissionCallbacks{
    /**
     * -1 marks a missing user id; isValidaLogin needs both a stored token and a uid other than -1.
     */
    fun getUId():Int = SPUtils.get(Configs.BaseKey.UID, -1) as Int
    fun getToken():String = SPUtils.get(Configs.BaseKey.TOKEN, "") as String
    fun getKefuMobile():String = SPUtils.get(Configs.BaseKey.KEFU_PHONE, "") as String

    fun setKefuMobile(mobile:String){
        SPUtils.put(Configs.BaseKey.KEFU_PHONE, mobile)
    }

    /**
     * Falls back to 1 when no user type has been stored.
     */
    fun getUserType():Int = SPUtils.get(Configs.BaseKey.USER_TYPE, 1) as Int
    fun setUserType(userType:Int){
        // A user type of -1 is ignored, so the stored value is never overwritten with it.
        if(userType == -1){
            return
        }
        SPUtils.put(Configs.BaseKey.USER_TYPE, userType)
    }
    fun setNickName(nickName:String){
        SPUtils.put(Configs.BaseKey.USER_NAME, nickName)
    }

    fun setUserHeader(headerUrl:String){
        SPUtils.put(Configs.BaseKey.USER_HEADER, headerUrl)
    }

    /**
     * Returns true only when a token and uid are both stored. Otherwise it shows a TipsDialog
     * whose confirm button opens UserLoginAct and returns false, so callers should abandon their
     * action on false.
     */
    fun isValidaLogin():Boolean{
        if(getToken().isNotEmpty() && getUId() != -1){
            return true
        }
        //未登录时，会走到这里
        val dialog = TipsDialog(context, object : TipsDialog.OnClick{
            override fun click(view: View) {
                when(view.id){
                    R.id.tv_confirm -> onIntent(UserLoginAct::class.java)
                }
            }

        })
        dialog.show()
        dialog.setTips("检测到您还未登录，是否要去登录？")
        dialog.setConfirmText("去登录")
        return false
    }

    fun stringToFormat(s:String):String{
        if(s.isEmpty()){
            return "0.00"
        }
        val df = DecimalFormat("#0.00")
        return df.format(s.toDouble())
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        //拒绝权限
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        //获取权限
    }

    //是否有权限
    fun hasPermission(permission:String) : Boolean{
        return EasyPermissions.hasPermissions(mActivity, permission)
    }

    fun hasPermissions(vararg permissions: String): Boolean{
        return EasyPermissions.hasPermissions(mActivity, * permissions)
    }

    /**
     * Forwarding the result to EasyPermissions lets it call onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 返回当前年
     */
    fun getCurrentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

    /**
     * 返回当前月
     */
    fun getCurrentMonth(): Int = Calendar.getInstance().get(Calendar.MONTH) + 1

    /**
     * 返回当前日
     */
    fun getCurrentDay(): Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

    /**
     * 返回当前小时
     */
    val currentHour get() = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    /**
     * 返回当前分钟
     */
    val currentMinute get() = Calendar.getInstance().get(Calendar.MINUTE)

    /**
     * 返回当前秒钟
     */
    val currentSecond get() = Calendar.getInstance().get(Calendar.SECOND)

    /**
     * Posts the body to url. The callback gets onRequestSuccess only for codes other than 201 and
     * 501, and onRequestFinish after success or error.
     */
    open fun onRequestAction(url:String, body: RequestBody?, callback: IRequestCallback){
        OkGo.post<String>(url)
                .tag(this)
                .upRequestBody(body)
                .execute(object: BaseCallback(){
                    override fun onSuccess(response: Response<String>) {
                        // The body is formatted and logged on a separate thread, which keeps JSON
                        // formatting off the response callback.
                        Thread{
                           HHLog.e( url + ">>>result：" +  JsonFormat.format(response.body()))
                        }.start()
                        if(callback != null){
                            try {
                                val json = org.json.JSONObject(response.body())
                                val code = json.getInt("code")
                                val msg = json.getString("msg")
                                // Code 201 only shows msg, so the callback gets neither success
                                // nor error, though onFinish still calls onRequestFinish.
                                if(code == 201){
                                    hideLoading()
                                    showToast(msg)
                                    return
                                }else if(code == 501){
                                    hideLoading()
                                    showToast(msg)
                                    SPUtils.clear()
                                    SPUtils.put(Configs.BaseKey.isAgreement, true)
                                    Handler().postDelayed({
                                        onIntent(UserLoginAct::class.java)
                                    }, 500)
                                    return
                                }
                                // Any other code, 200 included, passes msg and the raw body string
                                // to the callback.
                                callback.onRequestSuccess(msg, response.body())
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onError(response: Response<String>) {
                        HHLog.e( url + ">>>onError：" + response.message())
                        if(callback != null){
                            // With no body the user sees the generic network-error toast, and
                            // onRequestError gets the same text.
                            if(response.body() == null){
                                showToast(resources.getString(R.string.network_error))
                                callback.onRequestError(resources.getString(R.string.network_error))
                            }else{
                                callback.onRequestError(response.body())
                            }
                        }
                    }

                    // OkGo runs this after success or error. Unlike the upload path, it does not
                    // hide loading itself.
                    override fun onFinish() {
                        if(callback != null){
                            callback.onRequestFinish()
                        }
                    }
                })

    }

    /**
     * filePath must name an existing file; otherwise a toast is shown, nothing is posted and the
     * callback is never called. fileType becomes the form field key under which the single file is
     * posted to HttpUrls.UPLOAD_IMG_URL.
     */
    open fun onRequestUploadFileAction(filePath:String, fileType:String, callback: IRequestCallback){
        HHLog.e("上传文件地址：" + filePath)
        val file = File(filePath)
        if(!file.exists()){
            showToast("文件地址有误")
            return
        }
        val files = ArrayList<File>()
        files.add(file);
        val params = HttpParams()
        params.putFileParams(fileType, files)
        OkGo.post<String>(HttpUrls.UPLOAD_IMG_URL).params(params).tag(this).isMultipart(true)
                .execute(object : BaseCallback() {

                    override fun onSuccess(response: Response<String>) {
                        HHLog.e("上传文件："+response.body())
                        try {
                            val jsonObject = JSONObject(response.body())
                            val code = jsonObject.getInt("code")
                            val msg = jsonObject.getString("msg")
                            // Only 200 counts as success here. Any other code just shows msg, and
                            // the callback gets no error.
                            if(code == 200){
                                callback.onRequestSuccess(msg, response.body())
                            }else{
                                showToast(msg)
                            }
                        } catch (e: JSONException) {
                            // A body that is no envelope (an error page) is passed as the error,
                            // as onError does.
                            e.printStackTrace()
                            callback.onRequestError(response.body())
                        }
                    }

                    override fun onError(response: Response<String>) {
                        HHLog.e("上传文件>>>onError：" + response.message())
                        if(callback != null){
                            if(response.body() == null){
                                showToast(resources.getString(R.string.network_error))
                                callback.onRequestError(resources.getString(R.string.network_error))
                            }else{
                                callback.onRequestError(response.body())
                            }
                        }
                    }

                    // Loading is hidden here after success or error, before the callback's finish
                    // hook runs.
                    override fun onFinish() {
                        hideLoading()
                        if(callback != null){
                            callback.onRequestFinish()
                        }
                    }
                })
    }

    /**
     * Replaces whatever is in layout within the fragmentManager this fragment belongs to. The !!
     * throws when the fragment is not attached, and commit only schedules the transaction.
     */
    fun replaceContainerFragment(layout: Int, fragment:BaseFragment){
        val fm = fragmentManager
        fm!!.beginTransaction().replace(layout, fragment).commit()
    }

    /**
     * Cancels every OkGo request tagged with this fragment, which both request methods set through
     * tag(this), then requests a garbage collection.
     */
    open fun onCancelRequest(){
        OkGo.getInstance().cancelTag(this)
        Runtime.getRuntime().gc()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCancelRequest is open, so cleanup added by subclasses also runs when the fragment is
        // destroyed.
        onCancelRequest()
    }

}
