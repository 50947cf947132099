/*
 * Constants for the login flow: result codes carried in CCResult, reply keys and the server
 * success code, per-environment base addresses, and password rules. SVC_URL is the one mutable
 * entry, set by CCLoginForKSRCB.
 */
package com.zalreria.ksrcb.login;

public class CCConstants {
    public static final int ERRORCODE_SUCCEED=0;           //成功
    public static final int ERRORCODE_CANCEL=1;            //取消
    public static final int ERRORCODE_FAILED=2;            //失败

    //后台返回结果码
    public static final String HTTP_SUCCESS_CODE = "000000";
    public static final String HTTP_RESPCODE_KEY = "_Return";
    public static final String HTTP_RESPMSG_KEY = "_RejMessage";
    /**
     * Declared alongside the other reply keys; LoginActivity reads only _Return and _RejMessage.
     */
    public static final String HTTP_RESP_REJCODE_KEY = "_RejCode";

    //测试SIT服务地址
    public static final String SIT_SVC_URL_HEAD = "https://test.bank.example:543/vmobile";
    //预演UAT服务版本地址
    public static final String UAT_SVC_URL_HEAD = "https://test.bank.example:8443/vmobile_uat";
    //正式PROD服务版本地址
    public static final String PROD_SVC_URL_HEAD = "https://prod.bank.example:8443/vmobile";

    //服务访问地址
    public static String SVC_URL;

    //b)	数字字母结合
    public static final short PASSWORD_MAX_LEN=20;
    /**
     * LoginActivity.checkInput accepts password lengths from 6 to 20 inclusive.
     */
    public static final short PASSWORD_MIN_LEN=6;

    //免密免吸设备种子密钥
    public static final String encryptPubKeyModulus = "9f12f4c673804908d4db1cf1501f118eb779e7b4746c8f7c42caaeea78920bd56595fb90898e534a7ffbfd38ba7926d147d18e77912c9148ec6f81ea09e344fa9d9eff5bc0f545dd9e9820bd0fbe65a60d8ed02e52d5027f143bbfc2d79220cc068d0a3e4d9a75b9f0c2134efca99a11b961de328b986ff83da2ae9422faf021";
}
