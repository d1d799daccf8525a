/*
 * An order summary: ids, amounts, countdown, status and product lines, with status_info and
 * son_list starting non-null.
 */
package com.wt.gx.http.bean

class OrderInfo(
    var id: Int = 0,
    var uid: Int = 0,
    var order_number: String = "",
    var pay_price: Double = 0.0,
    var coupon_price: Double = 0.0,
    var send_price: Double = 0.0,
    var countdown_time: Long = 0,
    var create_time: String = "",
    var after_status: Int = 0,
    var status_info: OrderStatusResp = OrderStatusResp(),
    var son_list: List<OrderProductInfo> = ArrayList()
)
