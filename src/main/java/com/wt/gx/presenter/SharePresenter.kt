/*
 * Fetches the user's share link using uid and token through the hosting ProAct, then passes
 * data.share_url to the view. It shows loading itself before the request starts. When the request
 * finishes, it hides loading on the activity rather than on the view.
 */
package com.wt.gx.presenter

import com.wt.gx.http.HttpUrls
import com.wt.gx.interface_.IShareInterface
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.meihekou.pro.ProPresenter
import org.json.JSONObject

class SharePresenter(d: IShareInterface) : ProPresenter() {

    private var mDelegate: IShareInterface =
        d
    private var mAct: ProAct =
        d.context as ProAct

    fun loadDataAction() {
        mAct.showLoading("")
        val map = HashMap<String,String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        mAct.onRequestAction(HttpUrls.USER_SHARE_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback{
                override fun onRequestSuccess(msg: String?, response: String?) {

                    // optString yields an empty string when share_url is absent.
                    val shareUrl = JSONObject(response).optJSONObject("data").optString("share_url")

                    mDelegate.setShareUrl(shareUrl)
                }
                override fun onRequestError(response: String?) {

                }
                override fun onRequestFinish() {
                    mAct.hideLoading()
                }
            })
    }
}
