/*
 * One article: text fields, view, comment, like and collect counts, a video URL, and like and
 * collect flags held as Int codes.
 */
package com.wt.gx.http.bean

class InformationResp(
    var id: Int = 0,
    var icon: String = "",
    var title: String = "",
    var create_time: String = "",
    var bref: String = "",
    var views: Int = 0,
    var content: String = "",
    var comment_num: Int = 0,
    var video_url: String = "",
    var like_num: Int = 0,
    var is_like: Int = 0,
    var collect_num: Int = 0,
    var is_collect: Int = 0
)
