/*
 * One cart line: ids, quantity, stock and kc_status, price as a Double, display fields, and an
 * isSelect flag starting false.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class ShopCarBean(
    var car_id: Int = 0,
    var product_id: Int = 0,
    var spec_id: Int = 0,
    var num: Int = 0,
    var stock: Int = 0,
    var kc_status: Int = 0,
    var isSelect: Boolean = false,
    var price: Double = 0.0,
    var title: String = "",
    var spec_icon: String = "",
    var spec_title: String = ""
) : ProBean()
