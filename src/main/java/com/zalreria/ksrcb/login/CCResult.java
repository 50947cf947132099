/*
 * Read-only login result with the code first: success carries "SUCCESS" plus the server's random
 * code in errMsg, and cancel carries "CANCEL" in both strings.
 */
package com.zalreria.ksrcb.login;

public class CCResult {

    private Integer errCode;
    private String errMsg;
    private String result;

    public CCResult(Integer errCode,String result, String errMsg) {
        this.errCode = errCode;
        this.result=result;
        this.errMsg = errMsg;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public String getResult() {
        return result;
    }

    public String getErrMsg() {
        return errMsg;
    }

}
