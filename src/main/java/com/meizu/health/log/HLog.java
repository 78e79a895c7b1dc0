package com.meizu.health.log;

import android.util.Log;

/**
 * The app's log, written to the system log. Errors are always written; debug and info lines once the app's
 * init has called {@link #setCallback()}.
 */
public class HLog {
    public static final String TAG = "Health";
    private static boolean sVerbose = false;

    public static void setCallback() {
        sVerbose = true;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sVerbose) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sVerbose) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
