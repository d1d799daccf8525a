/*
 * One comment: author name and avatar, time, text and attached images.
 */
package com.wt.gx.http.bean

class CommentResp(
    var head_img: String = "",
    var username: String = "",
    var create_time: String = "",
    var content: String = "",
    var imgarr: List<ImgResp> = ArrayList()
)
