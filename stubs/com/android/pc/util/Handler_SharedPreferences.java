/*
 * Stand-in for the LoonAndroid IOC framework's preferences helper (not served): named
 * SharedPreferences of the application that Ioc was initialised with. Read types: 0 String,
 * 1 int, 2 boolean; a missing value reads as "", 0 or false.
 */
package com.android.pc.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.pc.ioc.app.Ioc;

public class Handler_SharedPreferences {

    private static SharedPreferences preferences(String name) {
        return Ioc.getIoc().getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static Object getValueByName(String name, String key, int type) {
        SharedPreferences sp = preferences(name);
        switch (type) {
        case 1:
            return sp.getInt(key, 0);
        case 2:
            return sp.getBoolean(key, false);
        default:
            return sp.getString(key, "");
        }
    }

    public static void WriteSharedPreferences(String name, String key, Object value) {
        SharedPreferences.Editor editor = preferences(name).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.commit();
    }
}
