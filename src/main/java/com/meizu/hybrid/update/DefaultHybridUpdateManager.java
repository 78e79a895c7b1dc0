package com.meizu.hybrid.update;

import android.content.Context;

import com.meizu.health.offline.H5OfflineUtil;

/**
 * The update manager of the app's default module: H5OfflineUtil's HealthHybridUpdateManager.
 */
public class DefaultHybridUpdateManager extends H5OfflineUtil.HealthHybridUpdateManager {

    public DefaultHybridUpdateManager(Context context) {
        super(context);
    }
}
