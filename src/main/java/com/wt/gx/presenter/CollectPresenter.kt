/*
 * Sends a collect request for an item identified by type and return_id, with the user's uid and
 * token, through the hosting ProAct. On success the whole parsed response object, not just its
 * data field, goes to the view with the server message. The view's context must be a ProAct, and
 * loading is hidden when the request finishes.
 */
package com.wt.gx.presenter

import com.wt.gx.http.HttpUrls
import com.wt.gx.interface_.ICollectInterface
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.meihekou.pro.ProPresenter
import org.json.JSONObject

class CollectPresenter(d: ICollectInterface) : ProPresenter() {

    private var delegate: ICollectInterface =
        d
    private var mAct: ProAct = d.context as ProAct

    fun onCollectAction(type: Int, id: Int) {

        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = type.toString()
        map["return_id"] = id.toString()

        mAct.onRequestAction(HttpUrls.COLLECT_URL, HttpUrls.getRequestBody(map), object: IRequestCallback{
            override fun onRequestSuccess(msg: String?, response: String?) {
                val dataObj = JSONObject(response)
                delegate.setCollectResult(msg!!, dataObj)
            }

            override fun onRequestError(response: String?) {

            }

            override fun onRequestFinish() {
                delegate.hideLoading()
            }
        })
    }
}
