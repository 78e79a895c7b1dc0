package com.meizu.updateapk.util;

import android.util.Log;

/**
 * Log lines of the quiet updater, under one tag.
 */
public class Loger {
    private static final String TAG = "UpdateApk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
