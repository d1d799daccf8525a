/*
 * Callback pair for the end of an Alipay payment; a failure carries the parsed result.
 */
package com.wt.gx.utils.pay.alipay;

public interface IAliPayCallback {
    void aliPaySuccess();

    void aliPayFail(AliPayResult result);
}
