/*
 * Process-wide static holder for IM state: the application context, the open session id and
 * per-group notification switches. setGroupNotice replaces the switch map as a whole, and
 * getIsNotice reads it, treating unknown groups as notifying.
 */
package com.galralix.ksbm.plugin.imManager;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc IM 的全局状态：应用上下文、当前会话、各群的通知开关
 */
public class IMAppManager {
    private static Context context;
    private static String currentSessionId;
    /**
     * Starts empty, so every group notifies until setGroupNotice is called.
     */
    private static Map<String, Boolean> groupNotice = new HashMap<>();

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static String getCurrentSessionId() {
        return currentSessionId;
    }

    public static void setCurrentSessionId(String sessionId) {
        currentSessionId = sessionId;
    }

    /**
     * @param noticeArray [{groupId, isNotice}]，为 null 时清空
     */
    public static void setGroupNotice(JSONArray noticeArray) {
        // Built separately and then swapped in, so getIsNotice sees either the old map or the
        // complete new one; groups missing from the new array go back to notifying.
        Map<String, Boolean> notice = new HashMap<>();
        if (noticeArray != null) {
            for (int i = 0; i < noticeArray.length(); i++) {
                JSONObject item = noticeArray.optJSONObject(i);
                if (item != null) {
                    // A later entry with the same groupId wins, an item without isNotice counts as
                    // notifying, and non-object elements are skipped.
                    notice.put(item.optString("groupId"), item.optBoolean("isNotice", true));
                }
            }
        }
        groupNotice = notice;
    }

    /**
     * 未设置过的群默认通知
     */
    public static boolean getIsNotice(String groupId) {
        Boolean notice = groupNotice.get(groupId);
        // A null or unknown groupId finds no entry and yields true.
        return notice == null || notice;
    }
}
