package com.meizu.health.utils;

import android.view.View;

/**
 * The bottom bar of the device (navigation / smart bar).
 */
public class SmartBarUtils {

    /** Hides the bottom bar of the window; it comes back on a swipe from the edge. */
    public static void hide(View decorView) {
        if (decorView != null) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
