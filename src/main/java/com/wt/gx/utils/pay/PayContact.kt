/*
 * Shared mutable order values; PayUtils writes ORDER_TYPE before each payment.
 */
package com.wt.gx.utils.pay

class PayContact {
    companion object {
        var ORDER_ID = -1
        var COURSE_ID = -1
        var ORDER_TYPE = 1
    }
}
