/*
 * Collects HTTP request parameters as string pairs in insertion order and renders them as
 * JSON-like text in toString. Each setter writes one fixed key through String.valueOf, so a null
 * String becomes the text null. Calling a setter again overwrites the value but keeps its first
 * position. getParams returns the live map, so callers can add other entries too.
 */
package com.galralix.ksbm.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * @Description http请求参数封装
 * @extend Object
 * @function none
 */
public class RequestParams {
    private final String JS_VERSION = "jsVersion";
    private final String APK_VERSION = "apkVersion";
    private final String USER_ID = "userId";
    private final String USER_SOURCE = "userSource";
    private final String PHONE_SYSTEM = "phoneSystem";

    LinkedHashMap<String,String> params = new LinkedHashMap<>();
    public RequestParams() {
    }

    public LinkedHashMap<String,String> getParams() {
        return params;
    }

    public void setJsVersion(int versionCode) {
        params.put(JS_VERSION,String.valueOf(versionCode));
    }

    public void setApkVersion(int apkVersion) {
        params.put(APK_VERSION,String.valueOf(apkVersion));
    }

    public void setUserId(String userId) {
        params.put(USER_ID,String.valueOf(userId));
    }

    public void setUserSource(String userSource) {
        params.put(USER_SOURCE,String.valueOf(userSource));
    }

    public void setPhoneSystem(String phoneSystem) {
        params.put(PHONE_SYSTEM,String.valueOf(phoneSystem));
    }

    @Override
    public String toString() {
        String jsonStyleString = getJsonStyleString(params);
        return jsonStyleString;
    }

    /**
     * @Description 将参数转化为json字符串
     * @function
     */
    private String getJsonStyleString(HashMap<String,String> data) {
        // Keys are unquoted and values single-quoted, e.g. jsVersion 3 then userId u1 gives
        // {jsVersion:'3',userId:'u1'}; an empty map gives an empty string, not {}.
        String result = "";
        if (data == null || data.size() == 0) {
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Set<String> keys = data.keySet();
        for (String key : keys) {
            sb.append(key).append(":").append("'").append(data.get(key)).append("'").append(",");
        }
        // Every pair ends with a comma, so the last comma is the trailing one.
        sb.deleteCharAt(sb.lastIndexOf(","));
        sb.append("}");
        result = sb.toString();
        return result;
    }
}
