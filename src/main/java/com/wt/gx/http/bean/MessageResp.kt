/*
 * One message with its ids, two type codes, time, icon, title and content.
 */
package com.wt.gx.http.bean

class MessageResp(
    var id: Int = 0,
    var return_id: Int = 0,
    var type: Int = 0,
    var pt_type: Int = 0,
    var create_time: String = "",
    var icon: String = "",
    var title: String = "",
    var content: String = ""
)
