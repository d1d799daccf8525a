/*
 * Loads comments for an item identified by type and return_id, using the user's uid and token,
 * through the hosting ProAct. The data field is read as raw text and parsed by Gson into
 * CommentResp objects via CommentListType, then handed to the view. The view's context must be a
 * ProAct, and loading is hidden on finish.
 */
package com.wt.gx.presenter

import com.google.gson.Gson
import com.wt.gx.http.HttpUrls
import com.wt.gx.http.bean.CommentResp
import com.wt.gx.interface_.ICommentListInterface
import com.wt.gx.pro.IRequestCallback
import com.wt.gx.pro.ProAct
import com.wt.meihekou.pro.ProPresenter
import org.json.JSONObject

class CommentListPresenter(d: ICommentListInterface) : ProPresenter() {

    private var mDelegate: ICommentListInterface =
        d
    private var mAct: ProAct =
        d.context as ProAct

    fun onLoadCommentListAction(type: Int, id: Int) {
        val map = HashMap<String, String>()
        map["uid"] = getUId().toString()
        map["token"] = getToken()
        map["type"] = type.toString()
        map["return_id"] = id.toString()
        mAct.onRequestAction(HttpUrls.COMMENT_LIST_URL, HttpUrls.getRequestBody(map),
            object : IRequestCallback{
                override fun onRequestFinish() {
                    mDelegate.hideLoading()
                }
                override fun onRequestSuccess(msg: String?, response: String?) {
                    val dataJson = JSONObject(response).optString("data")
                    val listType = CommentListType().type
                    // Gson returns null for empty input, so a missing data field, which optString
                    // turns into "", ends up as an empty list here.
                    val commentList: ArrayList<CommentResp> = (Gson().fromJson(dataJson, listType) as ArrayList<CommentResp>?) ?: ArrayList()

                    mDelegate.setCommentList(commentList)
                }
                override fun onRequestError(response: String?) {

                }
            })
    }
}
