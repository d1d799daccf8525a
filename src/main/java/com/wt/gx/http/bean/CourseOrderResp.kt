/*
 * One course purchase with refund status and id, times and prices; price and pay_price are strings
 * while dk_price is a Double.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class CourseOrderResp(
    var id: Int = 0,
    var course_id: Int = 0,
    var refund_status: Int = 0,
    var refund_id: String = "",
    var icon: String = "",
    var title: String = "",
    var price: String = "",
    var pay_time: String = "",
    var dk_price: Double = 0.0,
    var pay_price: String = "",
    var end_time: String = ""
) : ProBean()
