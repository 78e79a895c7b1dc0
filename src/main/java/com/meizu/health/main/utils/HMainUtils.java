package com.meizu.health.main.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Small helpers of the screens: a guard against double taps, and the app's version.
 */
public class HMainUtils {
    private static final long FAST_CLICK_MS = 800;
    private static long sLastClick;

    /** True when called again within a short time of the last call. */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - sLastClick < FAST_CLICK_MS;
        sLastClick = now;
        return fast;
    }

    /** {versionName, versionCode}, or null when the package can't be read. */
    public static String[] getVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new String[] {info.versionName, String.valueOf(info.versionCode)};
        } catch (Exception e) {
            return null;
        }
    }
}
