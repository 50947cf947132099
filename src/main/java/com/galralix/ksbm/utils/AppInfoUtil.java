/*
 * Gets the installed version by looking up the running package under its own name.
 */
package com.galralix.ksbm.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * @desc 应用信息
 */
public class AppInfoUtil {

    /**
     * 当前 APK 的版本号，读不到时为 0
     */
    public static int getVersionCode(Context context) {
        try {
            // Flags 0 request no extra package data; only versionCode is read from the result.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
