/*
 * Stand-in for the LoonAndroid IOC framework's JSON helper (not served): hands on to Gson; null
 * when the text is not JSON of that shape.
 */
package com.android.pc.util;

import com.google.gson.Gson;

public class Handler_Json {
    private static final Gson GSON = new Gson();

    public static Object JsonToBean(Class<?> type, String json) {
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
