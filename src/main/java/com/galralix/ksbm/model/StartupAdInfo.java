/*
 * Read-only model of the startup ad settings; nothing in the class sets its fields.
 */
package com.galralix.ksbm.model;

/**
 * @desc 启动广告信息，字段名与 JSON 键一致
 */
public class StartupAdInfo {
    private int isShowStartupAd;
    private String imgUrl;
    private int showTime;
    private String detailUrl;

    /**
     * Returns the stored int as it is, not a boolean, despite the is prefix.
     */
    public int isShowStartupAd() {
        return isShowStartupAd;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getShowTime() {
        return showTime;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
