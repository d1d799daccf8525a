/*
 * Copies the resultStatus, result and memo entries of the Alipay payV2 answer map into fields.
 */
package com.wt.gx.utils.pay.alipay;

import java.util.Map;

/** The fields of the map that PayTask.payV2 answers. */
public class AliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public AliPayResult(Map<String, String> rawResult) {
        // A null map leaves all three fields null.
        if (rawResult == null) return;
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
