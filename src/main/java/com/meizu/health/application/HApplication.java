package com.meizu.health.application;

import android.app.Application;
import android.content.Context;

/**
 * The app: keeps its context for the classes that have none, and runs the app's init.
 */
public class HApplication extends Application {
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        HAppManager.get().init(this);
    }
}
