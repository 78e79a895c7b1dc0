/*
 * Delivers push results and messages to client apps as Intents. Each public sender builds an
 * Intent addressed to the target package with its own extras and hands it to sendIntent with a
 * fixed action. sendIntent first tries to start the app's NotificationService directly and falls
 * back to a broadcast when sending notifications is unsupported, the service is absent, or
 * startService throws. The broadcast path uses findReceiver to aim at a single matching receiver
 * when exactly one exists, otherwise it sends by action and package only. dispatchMessage picks
 * between the notification and pass-through senders from the message type.
 */
package com.meizu.cloud.pushsdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.util.MinSdkChecker;
import com.meizu.cloud.pushsdk.util.SystemUtils;
import com.meizu.cloud.pushsdk.util.UxIPUtils;
import com.meizu.platform.util.Logger;

import java.util.List;

public class BroadCastManager {
    private static final String TAG = "BroadCastManager";
    /**
     * Passed with every analytics event recorded in sendIntent, so each delivery attempt is tagged
     * with this SDK version string.
     */
    public static final String PUSH_VERSION = "3.1.160926";

    /**
     * Reports a newly assigned push id to the app. The category equals the package name, so a
     * receiver filter must declare that category to match.
     */
    public static void sendPushId(Context context, String packageName, String pushID){
        Intent pushIDIntent = new Intent();
        pushIDIntent.setPackage(packageName);
        pushIDIntent.addCategory(packageName);
        pushIDIntent.putExtra("registration_id", pushID);
        sendIntent(context, pushIDIntent, "com.meizu.flyme.push.intent.REGISTER.FEEDBACK", packageName);
    }

    /**
     * Reports the result of an unregister to the app, carrying only the success flag under its
     * extra key.
     */
    public static void sendUnPushId(Context context, String packageName, boolean isSuccess){
        Intent pushIDIntent = new Intent();
        pushIDIntent.setPackage(packageName);
        pushIDIntent.addCategory(packageName);
        pushIDIntent.putExtra("extra_app_is_unregister_success", isSuccess);
        sendIntent(context, pushIDIntent, "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK", packageName);
    }

    /**
     * Builds a pass-through (non-notification) message; the "method" extra tells the receiving
     * side to treat the payload as a plain message. Null task id and timestamp are allowed and are
     * put as null extras.
     */
    public static void sendThroughMessage(Context context, String packageName, String message,
                                          String newTaskId, String newPushTimestamp,
                                          String statics, String seqId){
        Intent pushIntent = new Intent();
        pushIntent.setPackage(packageName);
        pushIntent.addCategory(packageName);
        pushIntent.putExtra("extra_app_push_seq_Id", seqId);
        pushIntent.putExtra("extra_app_push_task_Id", newTaskId);
        pushIntent.putExtra("extra_app_push_task_timestamp", newPushTimestamp);
        pushIntent.putExtra("message", message);
        pushIntent.putExtra("statistics_imei_key", statics);
        pushIntent.putExtra("method",  "message");
        sendIntent(context, pushIntent, "com.meizu.flyme.push.intent.MESSAGE", packageName);
    }

    /**
     * Builds a notification message under the same action as pass-through messages, told apart
     * only by the "method" extra and the "pushMessage" key for the payload. defaultPackageName
     * keeps the package the server named when packageName has been rewritten by dispatchMessage.
     */
    public static void sendNotificationMessage(Context context, String message, String packageName,
                                               String defaultPackageName, String newTaskId,
                                               String newPushTimestamp, String statics, String seqId){
        Intent notificationIntent = new Intent();
        notificationIntent.setPackage(packageName);
        notificationIntent.addCategory(packageName);
        notificationIntent.putExtra("extra_app_push_seq_Id", seqId);
        notificationIntent.putExtra("extra_app_push_task_Id", newTaskId);
        notificationIntent.putExtra("extra_app_push_task_timestamp", newPushTimestamp);
        notificationIntent.putExtra("extra_app_push_service_default_package_name" , defaultPackageName);
        notificationIntent.putExtra("pushMessage", message);
        notificationIntent.putExtra("statistics_imei_key", statics);
        notificationIntent.putExtra("method",  "notification_show_v3");
        sendIntent(context, notificationIntent, "com.meizu.flyme.push.intent.MESSAGE", packageName);
    }

    /**
     * Message type "0" selects the notification path; any other value, including null, goes the
     * pass-through route.
     */
    public static void dispatchMessage(Context context, String message, String packageName,
                                       String newTaskId, String messageType,
                                       String newPushTimestamp, String statics, String seqId){
        //发送给推送服务
        if("0".equals(messageType)){
            String sdkPackageName = packageName;
            // Messages addressed to the SDK's own package name are redelivered to the hosting app,
            // e.g. packageName "com.meizu.pushsdk" becomes context.getPackageName(), while the
            // original name travels on as defaultPackageName.
            if("com.meizu.pushsdk".equals(packageName)){
                sdkPackageName = context.getPackageName();
            }
            sendNotificationMessage(context, message, sdkPackageName, packageName, newTaskId,
                    newPushTimestamp, statics, seqId);
        }else {
            //发送点对点通知
            sendThroughMessage(context, packageName, message, newTaskId, newPushTimestamp,
                    statics, seqId);
        }
    }

    /**
     * 启动通知服务失败并改为发送广播时返回 false，否则返回 true
     */
    public static boolean sendIntent(Context context, Intent eventIntent, String broadcastAction, String receiverPackageName) {
        boolean success = true;
        // setFlags replaces any flags already on the intent; this one lets the Intent reach
        // packages that are in the stopped state, which would otherwise be skipped.
        eventIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Logger.i(TAG, "currrent mobile manufacturer " + Build.MANUFACTURER + " " + Build.DISPLAY);
        boolean isSupportSend = MinSdkChecker.isSupportSendNotification();
        // Both the platform check and the presence of the receiver's NotificationService must hold
        // before the direct service start is attempted.
        if (isSupportSend && SystemUtils.isNotificationServiceExist(context, receiverPackageName)) {
            if(!TextUtils.isEmpty(broadcastAction)) {
                eventIntent.setAction(broadcastAction);
            }

            if(!TextUtils.isEmpty(receiverPackageName)) {
                eventIntent.setPackage(receiverPackageName);
                // Makes the intent explicit to the app's NotificationService; this component stays
                // on the intent if the fallback below runs, which is why sendMessageFromBroadcast
                // resets it.
                eventIntent.setClassName(receiverPackageName, "com.meizu.cloud.pushsdk.NotificationService");
            }
            // Marks the intent so the receiving service can tell it was started in place of a
            // broadcast receiver.
            eventIntent.putExtra("command_type" , "reflect_receiver");
            try {
                Logger.i(TAG, "start notification service" + eventIntent);
                //used for analysis
                UxIPUtils.notificationEvent(context, eventIntent, PUSH_VERSION, "PushSDK nebula startService", 1000);
                context.startService(eventIntent);
            } catch (Exception e) {
                Logger.i(TAG, "start notification service error info " + e.getMessage());
                //used for analysis
                UxIPUtils.notificationEvent(context, eventIntent, PUSH_VERSION, "PushSDK nebula startService error sendBroadcast", 1002);
                // The fallback reuses the same intent, so all extras and the command_type marker
                // are kept on the broadcast.
                sendMessageFromBroadcast(context, eventIntent, broadcastAction, receiverPackageName);
                success = false;
            }
        } else {
            Logger.i(TAG, "no support send notification start send broadcast");
            //used for analysis
            UxIPUtils.notificationEvent(context, eventIntent, PUSH_VERSION, "PushSDK nebula sendBroadcast", 1001);
            // Plain broadcast path; success stays true here even though no service was started.
            sendMessageFromBroadcast(context, eventIntent, broadcastAction, receiverPackageName);
        }
        return success;
    }

    private static void sendMessageFromBroadcast(Context context, Intent eventIntent, String broadcastAction, String receiverPackageName) {
        if(!TextUtils.isEmpty(broadcastAction)) {
            eventIntent.setAction(broadcastAction);
        }

        if(!TextUtils.isEmpty(receiverPackageName)) {
            eventIntent.setPackage(receiverPackageName);
        }

        // If no receiver is found, any component already on the intent is cleared and the broadcast
        // relies on the action and package already on the intent.
        String receiverClassName = findReceiver(context, broadcastAction, receiverPackageName);
        if(!TextUtils.isEmpty(receiverClassName)){
            // A single resolved receiver is targeted explicitly, replacing the NotificationService
            // component that may be left from sendIntent.
            eventIntent.setClassName(receiverPackageName, receiverClassName);
        } else {
            eventIntent.setComponent(null);
        }
        context.sendBroadcast(eventIntent);
    }

    /**
     * Returns the receiver registered for the action inside the package when it is the only one.
     * Returns null when either argument is empty, nothing matches or several receivers match (the
     * broadcast then reaches them all by action and package).
     */
    private static String findReceiver(Context context, String broadcastAction, String receiverPackageName){
        String receiverClassName = null;
        if(!TextUtils.isEmpty(broadcastAction) && !TextUtils.isEmpty(receiverPackageName)) {
            Intent detectIntent = new Intent(broadcastAction);
            detectIntent.setPackage(receiverPackageName);
            // Flag 0 queries only receivers declared for this action in the target package;
            // dynamically registered receivers are not listed.
            List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(detectIntent, 0);
            if(resolveInfos != null && resolveInfos.size() == 1){
                receiverClassName = resolveInfos.get(0).activityInfo.name;
            }
        }
        return receiverClassName;
    }
}
