/*
 * Sends a fabulous request for a target identified by type and target_id, with the user's uid and
 * token, through the hosting ProAct. Unlike the collect and comment presenters, it keys the item
 * as target_id. The full parsed response and the server message go to the view, and loading is
 * hidden on finish.
 */
package com.wt.gx.presenter

import com.wt.gx.http.HttpUrls
import com.wt.gx.interface_.IFabulousInterface
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.meihekou.pro.ProPresenter
import org.json.JSONObject

class FabulousPresenter(d: IFabulousInterface) : ProPresenter() {

    private var delegate: IFabulousInterface =
        d
    private var mAct: ProAct = d.context as ProAct

    fun onFabulousAction(type: Int, id: Int) {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = type.toString()
        map["target_id"] = id.toString()

        mAct.onRequestAction(HttpUrls.FABULOUS_ADD_URL, HttpUrls.getRequestBody(map), object :
            IRequestCallback {
            override fun onRequestSuccess(msg: String?, response: String?) {
                val dataObj = JSONObject(response)
                delegate.setFabulousResult(msg!!, dataObj)
            }

            override fun onRequestError(response: String?) {

            }

            override fun onRequestFinish() {
                delegate.hideLoading()
            }
        })

    }
}
