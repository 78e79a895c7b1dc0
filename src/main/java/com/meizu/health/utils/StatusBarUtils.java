package com.meizu.health.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.meizu.health.log.HLog;

/**
 * Status bar helpers: full screen, the colour of the status bar and action bar (a page may set it,
 * and the last colour set is kept as the default), and the status bar height.
 */
public class StatusBarUtils {
    private static String sColorCache = "";

    public static void setFullScreen(Activity activity) {
        setFullScreen(activity, true);
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setActionBarColorCache(String hexColor) {
        sColorCache = hexColor;
    }

    /**
     * Colours the status bar, and the action bar too when withActionBar is set. An empty colour
     * falls back to the cached one.
     */
    public static void setActionStatusBarColor(Activity activity, String hexColor, boolean withActionBar) {
        String colorText = TextUtils.isEmpty(hexColor) ? sColorCache : hexColor;
        if (activity == null || TextUtils.isEmpty(colorText)) {
            return;
        }
        int color;
        try {
            color = Color.parseColor(colorText);
        } catch (IllegalArgumentException e) {
            HLog.e("setActionStatusBarColor: bad colour " + colorText);
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (withActionBar) {
            if (activity instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(color));
                }
            } else if (activity.getActionBar() != null) {
                activity.getActionBar().setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }

    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            height = context.getResources().getDimensionPixelSize(resId);
        }
        return height;
    }
}
