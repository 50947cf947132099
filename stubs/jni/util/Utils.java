/* Stand-in for the RTC SDK's JNI utilities (native, not served): only the members the app calls. */
package jni.util;

import android.util.Log;

public class Utils {
    /** Logs at Android's priority (2 verbose .. 7 assert). */
    public static void PrintLog(int level, String tag, String msg) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), tag, msg);
    }
}
