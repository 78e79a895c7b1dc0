package com.meizu.health.main.utils;

import android.content.Context;

import com.meizu.health.application.HAppCtx;

/**
 * Small app helpers.
 */
public class HMainUtils {
    private static final long FAST_CLICK_MS = 800;
    private static long sLastClickTime = 0;

    /** true when called again within 800 ms of the last call (a double tap to ignore). */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - sLastClickTime < FAST_CLICK_MS;
        sLastClickTime = now;
        return fast;
    }

    /** [versionName, versionCode] of the app, or null when the package cannot be read. */
    public static String[] getVersionInfo(Context context) {
        try {
            return new String[]{HAppCtx.getVersionName(context), String.valueOf(HAppCtx.getVersionCode(context))};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
