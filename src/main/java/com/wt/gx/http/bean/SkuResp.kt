/*
 * One spec option with its stock, icon, price and an isSelect flag.
 */
package com.wt.gx.http.bean

class SkuResp(
    var id: Int = 0,
    var title: String = "",
    var isSelect: Boolean = false,
    var stock: Long = 0,
    var icon: String = "",
    var price: Double = 0.0
)
