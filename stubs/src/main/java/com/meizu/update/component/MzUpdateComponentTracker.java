package com.meizu.update.component;

import android.app.Activity;

/**
 * Stand-in for the app-update SDK (outside code): keeps the screen that is in front, on which the update dialog
 * may be shown.
 */
public class MzUpdateComponentTracker {
    private static Activity sForeground;

    public static synchronized void onStart(Activity activity) {
        sForeground = activity;
    }

    public static synchronized void onStop(Activity activity) {
        if (sForeground == activity) {
            sForeground = null;
        }
    }
}
