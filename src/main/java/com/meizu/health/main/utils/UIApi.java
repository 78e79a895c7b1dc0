package com.meizu.health.main.utils;

import android.content.Context;
import android.view.View;

import com.meizu.health.widget.alert.HMenuDialog;

/**
 * View visibility helpers; null views are skipped.
 */
public class UIApi {

    /** VISIBLE or GONE. */
    public static void setWidgetVisible(boolean visible, View... views) {
        setVisibility(visible ? View.VISIBLE : View.GONE, views);
    }

    /** VISIBLE or INVISIBLE (the view keeps its place). */
    public static void setWidgetInvisible(boolean visible, View... views) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE, views);
    }

    /** dp to pixels. */
    public static int dip2px(Context context, float dp) {
        return HMenuDialog.dp2px(context, dp);
    }

    private static void setVisibility(int visibility, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
