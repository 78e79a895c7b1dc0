/*
 * Singleton that runs the app's startup steps in a fixed order: crash handler, logging,
 * performance settings, push registration, map setup, H5 offline resources and the Small plugin
 * framework. mInit is true only when all steps finish without an exception.
 */
package com.meizu.health.application;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meizu.health.log.HLog;
import com.meizu.health.main.map.MapManager;
import com.meizu.health.main.ui.message.HPushManager;
import com.meizu.health.offline.H5OfflineUtil;
import com.meizu.health.utils.HPerfSet;

import net.jaltador.small.Small;

public class HAppManager {
    private static final String TAG = HAppManager.class.getSimpleName();

    private static HAppManager sManager;
    private boolean mInit = false;
    private Object mLock = new Object();

    private HAppManager() {
    }

    public static HAppManager get() {
        if (sManager == null) {
            sManager = new HAppManager();
        }
        return sManager;
    }

    public void init(Application application) {
        try {
            // Cleared first, so a failure partway through leaves it false.
            mInit = false;
            // The crash handler is installed before the other steps, so it is in place for any
            // uncaught exception raised after this point.
            CrashExceptionHandler.getInstance().init(application.getApplicationContext());
            HLog.setCallback();
            HLog.d("***** HAppManager init *****" + ", " + getVersion(application));

            HPerfSet.get().init(application);
            HPushManager.get().register(application.getApplicationContext());
            MapManager.get().initMap(application);
            H5OfflineUtil.initAndUpdate(application);

            // Small 预初始化
            Small.setBaseUri("http://m.jaltador.net/demo/");
            // Runs after setBaseUri, so pre-setup already has the base address.
            Small.preSetUp(application);

            mInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            mInit = false;
        }
    }

    public void unInit() {
        HLog.d(TAG, "app uninit...");
    }

    /**
     * Returns null when the lookup fails. Flags of 0 ask for no extra package details, since only
     * versionName is read.
     */
    private String getVersion(Application application) {
        String versionName = null;
        try {
            PackageManager packageManager = application.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(
                    application.getPackageName(), 0);

            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = null;
        }

        return versionName;
    }
}
