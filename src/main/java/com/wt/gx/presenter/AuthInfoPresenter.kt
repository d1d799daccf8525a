/*
 * Requests auth text of a given type through the hosting ProAct, sending only the type with no uid
 * or token, and hands the data.content string back to the view along with that same type. The
 * view's context must be a ProAct, because the cast in the field initializer fails otherwise.
 * Loading is hidden on finish, and errors call nothing on the view.
 */
package com.wt.gx.presenter

import com.wt.gx.http.HttpUrls
import com.wt.gx.interface_.IAuthInfoInterface
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.meihekou.pro.ProPresenter
import org.json.JSONObject

class AuthInfoPresenter(d: IAuthInfoInterface) : ProPresenter() {

    private var mDelegate: IAuthInfoInterface =
        d
    private var mAct: ProAct =
        d.context as ProAct

    fun onLoadAuthInfoAction(type: Int) {
        val map = HashMap<String, String>()
        map["type"] = type.toString()

        mAct.onRequestAction(HttpUrls.AUTH_INFO_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val content = JSONObject(response).optJSONObject("data")
                        .optString("content")

                    mDelegate.setAuthInfo(type, content)
                }

                override fun onRequestError(response: String?) {

                }

                override fun onRequestFinish() {
                    mDelegate.hideLoading()
                }
            })
    }
}
