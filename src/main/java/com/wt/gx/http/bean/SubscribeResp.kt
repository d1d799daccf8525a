/*
 * One booking: pay price and time as strings, refund fields, expect_time, an order_status code,
 * and a nested TeacherInfo that starts empty, not null.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class SubscribeResp(
    var id: Int = 0,
    var pay_price: String = "",
    var refund_status: Int = 0,
    var refund_id: String = "",
    var pay_time: String = "",
    var expect_time: String = "",
    var order_status: Int = 0,
    var teacher_info: TeacherInfo = TeacherInfo()
) : ProBean() {
    class TeacherInfo(
        var icon: String = "",
        var title: String = "",
        var price: String = ""
    ) : java.io.Serializable
}
