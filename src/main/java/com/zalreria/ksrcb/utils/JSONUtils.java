/*
 * Every lookup parses the text again through parse, which turns null, empty or invalid text into
 * null; each getter then falls back to its default. The list helpers build fresh lists of strings
 * and maps from the array items.
 */
package com.zalreria.ksrcb.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 从 JSON 文本中取值；文本为空、不是 JSON、没有该键或类型不符时返回给定的默认值
 */
public class JSONUtils {

    /**
     * Only a top-level object is accepted; text holding a JSON array also fails here and yields
     * null.
     */
    private static JSONObject parse(String json) {
        if (json == null || json.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 值为对象或数组时返回其 JSON 文本
     */
    public static String getString(String json, String key, String defaultValue) {
        JSONObject obj = parse(json);
        // has alone is not enough: without the isNull check, a key mapped to JSON null would come
        // back as the text "null".
        if (obj == null || !obj.has(key) || obj.isNull(key)) {
            return defaultValue;
        }
        // Numbers and booleans come back as text; for example, 12 gives "12" and true gives
        // "true".
        return obj.opt(key).toString();
    }

    public static int getInt(String json, String key, int defaultValue) {
        JSONObject obj = parse(json);
        if (obj == null || !obj.has(key)) {
            return defaultValue;
        }
        try {
            // getInt converts numeric strings and decimals, so "42" gives 42 and 3.9 gives 3; a
            // non-numeric string throws, and the default is returned.
            return obj.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public static JSONArray getJSONArray(String json, String key, JSONArray defaultValue) {
        JSONObject obj = parse(json);
        // optJSONArray is null both for a missing key and for a value of another type, so either
        // case gives the default.
        JSONArray array = obj == null ? null : obj.optJSONArray(key);
        return array == null ? defaultValue : array;
    }

    /**
     * 数组的每一项都作为字符串返回
     */
    public static List<String> getStringList(String json, String key, List<String> defaultValue) {
        JSONArray array = getJSONArray(json, key, null);
        if (array == null) {
            return defaultValue;
        }
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // A JSON null item is JSONObject.NULL, whose toString is "null", so it appears as that
            // text rather than as a Java null.
            list.add(array.opt(i).toString());
        }
        return list;
    }

    /**
     * 对象数组转为 Map 列表，每个值都是字符串；不是对象的项跳过
     */
    public static List<Map<String, Object>> parseKeyAndValueToList(JSONArray array) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = item.keys(); keys.hasNext();) {
                String key = keys.next();
                // Unlike getStringList, JSON null values are stored as Java null here; nested
                // objects or arrays become their JSON text.
                map.put(key, item.isNull(key) ? null : item.opt(key).toString());
            }
            list.add(map);
        }
        return list;
    }
}
