/*
 * A posted comment: its id, the product snapshot reused from OrderProductInfo.InfoJson, and the
 * comment's text, type and images.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class OrderCommentResp(
    var id: Int = 0,
    var info_json: OrderProductInfo.InfoJson = OrderProductInfo.InfoJson(),
    var comment_info: CommentInfo = CommentInfo()
) : ProBean() {
    class CommentInfo(
        var content: String = "",
        var comment_type: Int = 0,
        var imgarr: List<ImgResp> = ArrayList()
    ) : java.io.Serializable
}
