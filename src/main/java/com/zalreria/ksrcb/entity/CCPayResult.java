/*
 * Read-only pay outcome taking result label, code and message in that order, unlike CCResult;
 * cancellation passes "CANCEL", RESCODE_CANCEL and "CANCEL".
 */
package com.zalreria.ksrcb.entity;

public class CCPayResult {
    private String result;
    private Integer errCode;
    private String errMsg;

    public CCPayResult(String result, Integer errCode, String errMsg) {
        this.result = result;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getResult() {
        return result;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
