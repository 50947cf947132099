/*
 * Shared constants for the pay side: result labels and codes, intent action and extra keys,
 * app-side status codes, server reply keys, and a hex modulus identical to the login constants'
 * copy; paymentInfo is the only mutable value.
 */
package com.zalreria.ksrcb.constant;

public class CCConstants {
    //支付结果码
    public static final String RESULT_SUCCESS="SUCCESS"; //支付成功标识
    public static final String RESULT_CANCEL="CANCEL";   //免密取消支付标识
    public static final String RESULT_FAIL="FAIL";       //支付失败标识
    public static final String RESULT_UNKNOWN="UNKNOWN";

    public static final int RESCODE_SUCCESS=0;           //支付成功
    /**
     * WXPayEntryActivity reports a user cancellation with this code.
     */
    public static final int RESCODE_CANCEL=1;            //免密取消支付
    public static final int RESCODE_FAIL=2;              //支付失败

    public static final String FAIL_INVALID_PARAMS="FAIL_INVALID_PARAMS"; //非法参数

    public static final String ACTION_PASS_ARGS_CCPAY = "ACTION_PASS_ARGS";
    public static final String ACTION_PASS_EVENT_CCPAY = "ACTION_EVENT";
    public static final String ACTION_EVENT_CCPAY_RESULT = "resultCCPay";
    public static final String PAY_PARAMS = "payParams";
    public static final String BROADCAST_ACTION_SEND_CCPAY = "com.zalreria.ksrcb.CCPay.BROADCAST_SEND";
    public static final String CARD_NO = "AcNoList";                     //APP端传递的银行卡ID列表

    public static final String TRADE_NO = "tradeNo";

    //APP端支付状态码
    public static final int  APP_PAY_SUCCESS_CODE=0;		   		   //APP端支付成功
    public static final int  APP_PAY_CANCEL_CODE =1;			   	   //APP端取消支付
    public static final int  APP_INVALID_PARAMS_ERR_CODE=10;		   //APP端入参异常
    public static final int  APP_EXCEPTION_ERR_CODE=12;			   //APP端处理异常
    public static final int  APP_UNKNOWN_ERR_CODE=13;				   //APP端未知错误

    //后台支付失败返回码
    public static final String ERROR_CODE = "ERROR_CODE";
    /**
     * Together with ERROR_CODE, these are the extra keys WXPayEntryActivity uses to hand the SDK's
     * code and message to the result pages; only the message goes to the success page.
     */
    public static final String ERROR_MSG = "ERROR_MSG";

    //后台返回结果码
    public static final String HTTP_SUCCESS_CODE = "000000";
    /**
     * Identical to the reply keys and success code in the login package's constants.
     */
    public static final String HTTP_RESPCODE_KEY = "_Return";
    public static final String HTTP_RESPMSG_KEY = "_RejMessage";

    /**
     * Mutable and unset here, so it is null until some code assigns it.
     */
    public static String paymentInfo;
    //免密免吸设备种子密钥
    public static final String encryptPubKeyModulus = "9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";
}
