package com.meizu.hybrid.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * The bridge's log. Debug lines and toasts are given only while debug is on (the page switches
 * it through DebugUrlHandler); errors are always logged.
 */
public class LogUtils {

    private static final String TAG = "Hybrid";
    private static volatile boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Context context, String msg) {
        Log.e(TAG, String.valueOf(msg));
        dToast(context, msg);
    }

    public static void dToast(Context context, String msg) {
        if (sDebug && context != null) {
            Toast.makeText(context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
        }
    }
}
