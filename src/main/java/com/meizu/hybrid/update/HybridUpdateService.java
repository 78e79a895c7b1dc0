package com.meizu.hybrid.update;

import android.app.IntentService;
import android.content.Intent;

import com.meizu.hybrid.push.HybridPushManager;

/**
 * Runs the commands the update push receiver sends (a push message asking for an H5 update, push
 * registration results) off the main thread, since the update downloads.
 */
public class HybridUpdateService extends IntentService {

    public HybridUpdateService() {
        super("HybridUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HybridPushManager.getInstance(this).handlePushMsg(intent);
    }
}
