package com.baidu.mapapi;

import android.content.Context;

/** Stand-in for the Baidu map SDK's SDKInitializer (stubs/): keeps the application context the map parts use. */
public class SDKInitializer {
    private static Context sContext;

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized Context getContext() {
        return sContext;
    }
}
