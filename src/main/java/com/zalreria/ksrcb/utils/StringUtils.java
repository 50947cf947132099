/*
 * Provides null-safe emptiness tests for a string, an ArrayList of string maps and a JSONArray.
 * Each test returns true for null or for a length or size of zero.
 */
package com.zalreria.ksrcb.utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class StringUtils {
    //字符串是否为null或空
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isListEmpty(ArrayList<Map<String, String>> list) {
        return list == null || "null" == list.toString() || list.size() == 0;
    }

    public static boolean isArrayEmpty(JSONArray array) {
        return array == null || "null" == array.toString() || array.length() == 0;
    }
}
