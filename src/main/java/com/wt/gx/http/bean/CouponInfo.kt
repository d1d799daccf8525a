/*
 * One coupon with its value, titles, expiry and type codes; the value property is written `val`
 * because val is a Kotlin keyword.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class CouponInfo(
    var id: Int = 0,
    var `val`: Double = 0.0,
    var isSelect: Boolean = false,
    var title: String = "",
    var type_title: String = "",
    var end_time: String = "",
    var ftitle: String = "",
    var c_type: Int = 0,
    var share_url: String = "",
    var type: Int = 0,
    var is_get: Int = 0,
    var get_type: Int = 0
) : ProBean()
