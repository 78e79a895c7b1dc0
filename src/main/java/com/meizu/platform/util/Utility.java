package com.meizu.platform.util;

import android.os.Build;
import android.text.TextUtils;

/**
 * Facts about the device the push client runs on.
 */
public class Utility {

    public static boolean isBrandMeizu() {
        return "meizu".equalsIgnoreCase(Build.BRAND) || "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isFlymeRom() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * A carrier test build (system property ro.cmcc.test set to 1) keeps the night heartbeat all day.
     */
    public static boolean isChinaMobileTest() {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "ro.cmcc.test");
            return "1".equals(value);
        } catch (Exception e) {
            return false;
        }
    }
}
