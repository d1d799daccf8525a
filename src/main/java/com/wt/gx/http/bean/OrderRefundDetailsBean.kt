/*
 * A refund's details; kuaidi_hao and imgarr are nullable and start null, and imgarr is a val, set
 * only at construction or by reflection.
 */
package com.wt.gx.http.bean

class OrderRefundDetailsBean(
    var id: Int = 0,
    var order_number: String = "",
    var product_id: Int = 0,
    var order_id: Int = 0,
    var order_listid: Int = 0,
    var apply_price: Double = 0.0,
    var apply_type: Int = 0,
    var reason_type: String = "",
    var content: String = "",
    var kuaidi_hao: String? = null,
    var reason: String = "",
    var after_status: OrderStatusResp = OrderStatusResp(),
    val imgarr: ArrayList<ImgResp>? = null
)
