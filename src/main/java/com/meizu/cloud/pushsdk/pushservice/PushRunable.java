/*
 * Starts MzPushService in the current app only when SystemUtils picks this app's own package as
 * the push-service host; otherwise run does nothing.
 */
package com.meizu.cloud.pushsdk.pushservice;

import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.util.SystemUtils;
import com.meizu.platform.util.Logger;

public class PushRunable implements Runnable {
    private Context context;

    public PushRunable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        String currentPushServicePackageName = SystemUtils.getCurrentPushServicePackageName(context);
        // The chosen name differs from ours when com.meizu.cloud has an exported MzPushService in
        // an mzservice_v1 process and this app is a different package.
        if (context.getPackageName().equals(currentPushServicePackageName)) {
            Intent intent = new Intent("com.meizu.pushservice.action.START");
            startPushService(context, intent);
        }
    }

    public void startPushService(Context context, Intent intent) {
        Logger.d("Constants", "start service: com.meizu.android.pushservice.PushService");
        // A SecurityException from startService is printed and swallowed, so callers get no signal
        // that the start failed.
        try {
            intent.setClass(context, MzPushService.class);
            context.startService(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
