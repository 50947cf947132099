/*
 * Reports whether the device has a connected Wi-Fi or mobile network by asking the system
 * ConnectivityManager. isNetworkAvailable combines the Wi-Fi and mobile checks. Each check gets
 * the manager through the application context and chooses a path by API level. Below API 21 it
 * asks for the one network of that type; otherwise it scans every network through isConnected.
 * Nothing is cached, so every call queries the system again.
 */
package com.galralix.ksbm.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 
 * 功能: 检测本地网络.<br>
 */
public class NetUtil {

    
    /**
     * 检查当前连接是否是有效的。
     * 
     * @param ctx  上下文对象。
     * @return boolean true表示有效网络。
     */
    public static boolean isNetworkAvailable(Context ctx) {
        // Wi-Fi is checked first, and short-circuit evaluation skips the mobile check when Wi-Fi
        // is already connected.
        boolean isConnectNewwork = (isWifiConnected(ctx) || isMobileConnected(ctx));
        return isConnectNewwork;
    }

    /**
     * Wifi是否可用
     * 
     * @param ctx  上下文对象。
     * @return boolean true表示Wifi已连接。
     */
    public static boolean isWifiConnected(Context ctx) {

        ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity service nothing can be shown to be connected, so the answer is
        // false.
        if (mConnectivity == null) {
            return false;
        }
        boolean isWifiConnect = false;
        // API 21 is Lollipop. Below it the per-type getNetworkInfo lookup is used, because
        // getAllNetworks, which isConnected relies on, exists only from that level.
        if (Build.VERSION.SDK_INT < 21) {
            NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                isWifiConnect = true;
            }
        } else {
            isWifiConnect = isConnected(mConnectivity, ConnectivityManager.TYPE_WIFI);
        }

        return isWifiConnect;
    }

    /**
     * 检查移动网络是否可用。
     * 
     * @param ctx  上下文对象。
     * @return boolean true表示有效网络。
     */
    public static boolean isMobileConnected(Context ctx) {
        ConnectivityManager mConnectivity = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (mConnectivity == null) {
            return false;
        }
        boolean isMobileConnect = false;
        if (Build.VERSION.SDK_INT < 21) {
            NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (info != null && info.isConnected()) {
                isMobileConnect = true;
            }
        } else {
            isMobileConnect = isConnected(mConnectivity, ConnectivityManager.TYPE_MOBILE);
        }

        return isMobileConnect;
    }

    /**
     * 检查指定类型的网络是否已连接。
     * 
     * @param connMgr
     * @param type
     * @return boolean true表示已连接。
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isConnected(ConnectivityManager connMgr, int type) {
        if (connMgr != null) {
            Network[] networks = connMgr.getAllNetworks();
            boolean activeNetworkConnected = false;
            try {

                // Stops at the first network of the requested type that reports connected, and
                // skips networks that return no info. If the array itself is null, the loop throws
                // and the catch leaves the result false.
                for (Network mNetwork : networks) {
                    NetworkInfo networkInfo = connMgr.getNetworkInfo(mNetwork);
                    if (networkInfo != null && networkInfo.getType() == type && networkInfo.isConnected()) {
                        activeNetworkConnected = true;
                        break;
                    }
                }
            } catch (NullPointerException e) {
            }
            return activeNetworkConnected;
        }
        return false;
    }
}
