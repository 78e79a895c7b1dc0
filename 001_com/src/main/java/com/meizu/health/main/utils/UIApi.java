package com.meizu.health.main.utils;

import android.view.View;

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
