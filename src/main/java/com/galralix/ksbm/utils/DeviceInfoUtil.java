/*
 * Reads device and app version details from android.os.Build and the PackageManager, keeping no
 * state between calls. The three static getters read Build fields directly. The two instance
 * methods need an object to call, and they catch their own failures so that a caller gets an empty
 * string instead of an exception.
 */
package com.galralix.ksbm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * 描述: 用于获取设备型号、sdk版本号和版本名.<br>
 * 功能:用于获取设备型号、sdk版本号和版本名.<br>
 */
public class DeviceInfoUtil {

    /**
     * 获取设备型号
     * 
     * @category 功能方法.
     * @return Sting 类型.
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * 获取系统SDK版本号
     * 
     * @category 功能方法.
     * @return int 类型.
     */
    public static int getSDKModel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取系统版本名
     * 
     * @category 功能方法.
     * @return String 类型.
     */
    public static String getSdkVersion() {
        StringBuilder sb = new StringBuilder();
        // Puts a fixed prefix before the raw release string, so a RELEASE of "9" becomes "Android
        // 9".
        sb.append("Android ");
        String releaseVersion = Build.VERSION.RELEASE;
        sb.append(releaseVersion);
        String sysModel = sb.toString();
        return sysModel;
    }

    /**
     * 获取APP程序版本名
     * 
     * @category 功能方法.
     */
    public String getAppVersionName(Context context) {
        String appVersionName = "";
        try { // ---get the package info---
            PackageManager packmanager = context.getPackageManager();
            PackageInfo packInfo = packmanager.getPackageInfo(context.getPackageName(), 0);
            appVersionName = packInfo.versionName;
            // A null or empty versionName becomes "", the same result the caller gets when the
            // package lookup throws.
            if (TextUtils.isEmpty(appVersionName)) {
                appVersionName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    /**
     * 获取系统版本号。
     */
    public String getSysModel() {
        // Unlike getSdkVersion, this returns the bare release string without the "Android "
        // prefix.
        String sysModelStr = "";
        try {
            sysModelStr = android.os.Build.VERSION.RELEASE;
        } catch (Exception ex) {
            ex.printStackTrace(); 
        }
        return sysModelStr;
    }

}
