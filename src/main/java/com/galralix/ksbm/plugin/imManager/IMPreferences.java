/*
 * Opens the private "im_settings" preference file through the context returned by
 * IMAppManager.getContext, so every call depends on that context being available.
 */
package com.galralix.ksbm.plugin.imManager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * IM 设置的存储
 */
public class IMPreferences {
    private static final String NAME = "im_settings";

    public static SharedPreferences getSharedPreferences() {
        return IMAppManager.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
