/*
 * Base dialog that subclasses extend. It reads the stored UID and token, formats numeric strings
 * to one or two decimals, and wraps LoadingDialog. It sends OkGo POST requests whose JSON envelope
 * replies reach an IRequestCallback. Requests are tagged with the dialog so that onCancelRequest
 * can cancel them, but this class never calls onCancelRequest itself.
 */
package com.wt.gx.pro

import android.content.Context
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.valtavia.library.base.BaseCallback
import com.valtavia.library.utils.SPUtils
import com.valtavia.library.utils.dialog.BaseDialog
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.loading.LoadingDialog
import com.wt.gx.R
import com.wt.gx.config.Configs
import java.text.DecimalFormat
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

abstract class ProDialog(context: Context?) : BaseDialog(context) {

    /**
     * 获取UID
     */
    fun getUId(): Int = SPUtils.get(Configs.BaseKey.UID, -1) as Int


    /**
     * 登录TOKEN
     */

    fun getToken(): String = SPUtils.get(Configs.BaseKey.TOKEN, "") as String


    /**
     * 保留1位小数点字符转Double格式化
     */
    fun StringFormatToOne(str: String?): String {

        if (str == null || str.isEmpty()) {
            return "0.0"
        }
        // Keeps exactly one decimal: "7" gives 7.0 and "0.96" rounds to 1.0.
        val df = DecimalFormat("#0.0")

        return df.format(str.toDouble())
    }

    /**
     * 保留2位小数点字符转Double格式化
     */
    fun StringFormatToTwo(str: String?): String {

        if (str == null || str.isEmpty()) {
            return "0.00"
        }
        // Keeps exactly two decimals, so "3" gives 3.00.
        val df = DecimalFormat("#0.00")

        return df.format(str.toDouble())
    }


    open fun showLoading(message: String) {
        // Passes true for both of the flags that the three-argument overload calls touchOutside and
        // cancelable.
        LoadingDialog.show(getContext(), message, true, true)

    }

    open fun showLoading(message: String, touchOutside: Boolean, cancelable: Boolean) {
        // Both flags go straight to LoadingDialog.show.
        LoadingDialog.show(getContext(), message, touchOutside, cancelable)
    }

    open fun hideLoading() {
        // Dismisses through the dialog's context, not through a reference to the loading dialog
        // itself.
        LoadingDialog.dismiss(getContext())
    }

    /**
     * 执行post请求
     * @param url 完整接口地址
     * @param body 参数体
     */
    open fun onRequestAction(url: String, body: RequestBody?, action: IRequestCallback?) {
        // Unlike the ProAct version, only code 200 counts as success and any other code only shows
        // msg. There is no 501 logout here, and onFinish does not hide loading.
        OkGo.post<String>(url)
            .tag(this)
            .upRequestBody(body)
            .execute(object : BaseCallback() {
                override fun onSuccess(response: Response<String>) {
                    HHLog.e(url + ">>>result：" + response.body())

                    if (action != null) {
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
                            // A body that is not JSON is only logged, so the caller receives
                            // onRequestFinish alone.
                            e.printStackTrace()
                        }
                    }
                }

                override fun onError(response: Response<String>) {
                    HHLog.e(url + ">>>onError：" + response.message())
                    if (action != null) {
                        if (response.body() == null) {
                            showToast(context.resources.getString(R.string.network_error))
                            action.onRequestError(context.resources.getString(R.string.network_error))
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
        // Cancels only the requests tagged with this dialog instance.
        OkGo.getInstance().cancelTag(this)
    }
}
