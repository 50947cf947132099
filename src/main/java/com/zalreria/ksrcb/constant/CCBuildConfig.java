/*
 * Environment and mode switches: developMode and appPayMode are mutable selectors, the constants
 * give mode codes and per-environment base addresses, and SVC_URL stays null until assigned.
 */
package com.zalreria.ksrcb.constant;

public class CCBuildConfig {
    //环境判断
    public static int developMode = 2;

    //商城模式
    public static final int PRODUCT_MODE = 0; //商城
    public static final int QUYIWANG_MODE = 0;
    public static final int KSRCB_MODE = 1;

    //开发环境
    public static final int DEV_UAT_MODE = 1;
    /**
     * developMode starts at 2, the value of this constant.
     */
    public static final int DEV_SIT_MODE = 2;
    public static final int DEV_DEV_MODE = 3;

    //接口地址
    public static final String PROD_SVC_URL_HEAD = "https://prod.bank.example/";
    public static final String UAT_SVC_URL_HEAD = "https://test.bank.example:8443/";
    public static final String SIT_SVC_URL_HEAD = "http://sit.bank.example/";
    public static final String DEV_SVC_URL_HEAD = "http://test.bank.example:8081/";

    public static String SVC_URL;

    public static int appPayMode=0;
}
