/*
 * Copies the three known keys from the payment SDK's raw result map into fields; a null map or a
 * missing key leaves the matching getter returning null.
 */
package com.zalreria.ksrcb.entity;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回的结果：resultStatus、result、memo
 */
public class CCAliPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    /**
     * Other keys are ignored, and the map itself is not kept.
     */
    public CCAliPayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
