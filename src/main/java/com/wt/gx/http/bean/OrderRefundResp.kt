/*
 * One refund row: order number, count as a string, product snapshot and status.
 */
package com.wt.gx.http.bean

class OrderRefundResp(
    var id: Int = 0,
    var order_number: String = "",
    var num: String = "",
    var info_json: OrderProductInfo.InfoJson = OrderProductInfo.InfoJson(),
    var after_status: OrderStatusResp = OrderStatusResp()
)
