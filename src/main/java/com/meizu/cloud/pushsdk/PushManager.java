/*
 * Sends register and unregister commands to this app's own push service and keeps the push id in
 * private shared preferences. The id is written only by the receiver when feedback arrives. So
 * getPushId returns null until a register feedback has been received, and again after a successful
 * unregister.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.pushservice.MzPushService;

/**
 * The app's way into push: register or unregister this app with the push service, and the push id the
 * service gave it (kept when the REGISTER.FEEDBACK arrives, see MzPushMessageReceiver).
 */
public class PushManager {
    public static final String ACTION_REGISTER = "com.meizu.flyme.push.intent.REGISTER";
    public static final String ACTION_UNREGISTER = "com.meizu.flyme.push.intent.UNREGISTER";
    public static final String EXTRA_PACKAGE = "extra_app_package_name";
    private static final String PREFS = "com.meizu.cloud.pushsdk";
    private static final String KEY_PUSH_ID = "push_id";

    public static void register(Context context) {
        startPushService(context, ACTION_REGISTER);
    }

    public static void unRegister(Context context) {
        startPushService(context, ACTION_UNREGISTER);
    }

    public static String getPushId(Context context) {
        // Gives null when no id has been stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PUSH_ID, null);
    }

    static void savePushId(Context context, String pushId) {
        // apply updates the in-memory preferences at once and writes to disk later, so a getPushId
        // in the same process sees the new value right away.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PUSH_ID, pushId).apply();
    }

    private static void startPushService(Context context, String action) {
        Intent intent = new Intent(action);
        // The explicit class sends the command to the MzPushService inside this app. The package
        // extra names the app to be subscribed, which PushAgent reads back.
        intent.setClass(context, MzPushService.class);
        intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
        context.startService(intent);
    }
}
