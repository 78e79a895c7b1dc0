package com.meizu.cloud.pushsdk.util;

import android.content.Context;
import android.content.Intent;

import com.meizu.platform.util.Logger;

/**
 * Usage records of the push SDK's deliveries. No statistics SDK is in the app, so they go to the log.
 */
public class UxIPUtils {
    public static void notificationEvent(Context context, Intent intent, String pushVersion, String info, int code) {
        Logger.i("UxIPUtils", "[" + code + "] " + info + " sdk " + pushVersion + " task "
                + intent.getStringExtra("extra_app_push_task_Id") + " seq " + intent.getStringExtra("extra_app_push_seq_Id"));
    }
}
