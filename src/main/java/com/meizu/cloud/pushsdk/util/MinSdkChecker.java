package com.meizu.cloud.pushsdk.util;

import android.os.Build;

public class MinSdkChecker {
    /**
     * Starting another app's service from the background is refused from Android 8 on, so pushes go out
     * as broadcasts there.
     */
    public static boolean isSupportSendNotification() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    public static boolean isSupportBigTextStyleAndAction() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isSupportNotificationBuild() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
