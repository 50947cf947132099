/*
 * Writes warnings and errors under the tag "CCPaymentLib", but only while CCCache's isTestMode is
 * true. Otherwise each call does nothing.
 */
package com.zalreria.ksrcb.utils;

import android.util.Log;

import com.zalreria.ksrcb.CCCache;

public class LogUtils {
    static String TAG = "CCPaymentLib";

    public static void w(String msg) {
        if (CCCache.getInstance().isTestMode) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (CCCache.getInstance().isTestMode) {
            Log.e(TAG, msg);
        }
    }
}
