/*
 * Stores one string under the key "name" in the private preferences file "CCLoginId" and reads it
 * back, so a value passed to saveValue is returned by getValue on a later launch.
 */
package com.zalreria.ksrcb.login.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用于保存用户名，方便下次登录
 */
public class PreferencesUtils {
    private Context context;

    public PreferencesUtils(Context context_) {
        context = context_;
    }

    public void saveValue(String value) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "CCLoginId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("name", value);
        // commit writes synchronously, so a getValue call made right after this returns the new
        // value.
        editor.commit();
    }

    public String getValue() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "CCLoginId", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when nothing has been saved yet.
        return sharedPreferences.getString("name", "");
    }
}
