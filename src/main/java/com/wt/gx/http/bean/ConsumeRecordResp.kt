/*
 * One spending record: remark, time, a type code and the paid amount as a Double.
 */
package com.wt.gx.http.bean

import com.wt.gx.pro.ProBean

class ConsumeRecordResp(
    var remark: String = "",
    var create_time: String = "",
    var type: Int = 0,
    var pay_price: Double = 0.0
) : ProBean()
