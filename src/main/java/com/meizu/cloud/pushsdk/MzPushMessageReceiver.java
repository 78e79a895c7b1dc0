/*
 * Dispatches push broadcasts to subclass callbacks by intent action, and for one kind of message
 * builds and posts a system notification itself. onReceive first stores or clears the push id
 * through PushManager and only then calls onRegister or onUnRegister, so getPushId already
 * reflects the new state inside the callback. Messages are split by their "method" extra into the
 * text callback, the notification path, or the raw-intent callback. The status callbacks and
 * onUpdateNotificationBuilder are empty hooks a subclass may override.
 */
package com.meizu.cloud.pushsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.meizu.platform.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the app's push receivers: turns the push service's broadcasts (BroadCastManager) into calls.
 * REGISTER.FEEDBACK gives onRegister (the push id is kept for PushManager.getPushId), UNREGISTER.FEEDBACK
 * onUnRegister, MESSAGE onMessage for a through message, or a notification built here for a notification
 * message ({"title", "content"}) that opens the app.
 */
public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "MzPushMessageReceiver";

    public abstract void onRegister(Context context, String pushId);

    public abstract void onMessage(Context context, String message);

    public abstract void onUnRegister(Context context, boolean success);

    /**
     * A MESSAGE without a method: the intent as it came.
     */
    public void onMessage(Context context, Intent intent) {
        // The default only logs. onReceive calls it for every MESSAGE whose method is neither
        // "message" nor "notification_show_v3", including a missing method.
        Logger.i(TAG, "onMessage " + intent);
    }

    /**
     * Lets the app change the notification shown for a notification message.
     */
    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }

    /**
     * This and the status hooks below are empty by default, and onReceive never calls them.
     */
    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus status) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus status) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // For register and unregister feedback the method extra is usually absent and logs as
        // null.
        Logger.i(TAG, "onReceive " + action + " method " + intent.getStringExtra("method"));
        if ("com.meizu.flyme.push.intent.REGISTER.FEEDBACK".equals(action)) {
            // If the extra is missing, pushId is null and storing it clears any kept id.
            String pushId = intent.getStringExtra("registration_id");
            PushManager.savePushId(context, pushId);
            onRegister(context, pushId);
        } else if ("com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK".equals(action)) {
            // A missing extra counts as failure: the kept id stays and the callback receives
            // false.
            boolean success = intent.getBooleanExtra("extra_app_is_unregister_success", false);
            if (success) {
                // Putting null into SharedPreferences removes the key, so getPushId returns null
                // afterwards.
                PushManager.savePushId(context, null);
            }
            onUnRegister(context, success);
        } else if ("com.meizu.flyme.push.intent.MESSAGE".equals(action)) {
            String method = intent.getStringExtra("method");
            if ("message".equals(method)) {
                onMessage(context, intent.getStringExtra("message"));
            } else if ("notification_show_v3".equals(method)) {
                showNotification(context, intent);
            } else {
                onMessage(context, intent);
            }
        }
    }

    /**
     * The id comes from the message's task and sequence, so every receiver of the app that shows it
     * shows the same one notification.
     */
    private void showNotification(Context context, Intent intent) {
        String pushMessage = intent.getStringExtra("pushMessage");
        // The task id, sequence id and message text are joined with colons, and absent extras
        // appear as "null". Masking with 0x7FFFFFFF clears the sign bit so the id is never
        // negative. For example, a hash of -5 (0xFFFFFFFB) becomes 0x7FFFFFFB, which is
        // 2147483643. The same message always gives the same id, so posting it again replaces the
        // shown notification.
        int id = (intent.getStringExtra("extra_app_push_task_Id") + ":" + intent.getStringExtra("extra_app_push_seq_Id")
                + ":" + pushMessage).hashCode() & 0x7FFFFFFF;
        String title = null;
        String content = null;
        // A missing or malformed pushMessage ends here with a warning, and no notification is
        // shown.
        try {
            JSONObject json = new JSONObject(pushMessage);
            // optString gives an empty string for a missing key, which is why the title is later
            // tested with isEmpty.
            title = json.optString("title");
            content = json.optString("content");
        } catch (JSONException | NullPointerException e) {
            Logger.w(TAG, "bad notification message " + pushMessage);
            return;
        }
        PushNotificationBuilder builder = new PushNotificationBuilder();
        // The app icon is set before the hook runs, so a subclass sees the default and may replace
        // it.
        builder.setStatusBarIcon(context.getApplicationInfo().icon);
        onUpdateNotificationBuilder(builder);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app without a launcher activity gets no launch intent, so a bare intent limited to
        // this package is used instead.
        if (open == null) {
            open = new Intent().setPackage(context.getPackageName());
        }
        // The raw JSON rides along so that whatever the intent opens can read the message.
        open.putExtra("pushMessage", pushMessage);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(builder.getStatusBarIcon())
                .setContentTitle(TextUtils.isEmpty(title) ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // Using id as the PendingIntent request code as well keeps each distinct message's intent
        // separate. FLAG_UPDATE_CURRENT refreshes the extras when the same message arrives again.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
