/*
 * Static helpers that build, post and clear status-bar notifications for this app. A single
 * NotificationManager is cached in a static field, looked up on first use from whatever context is
 * passed, and reset to null by canelNotification. Notifications are posted and cancelled under
 * Math.abs of the given id or code, so posting and clearing with the same number address the same
 * entry. buildNotification uses the app label as the title and the passed title as the text, and
 * can attach a tap intent that carries the code and body to an activity in this package.
 * showServiceNotification reuses it without that intent and marks the result as ongoing and not
 * clearable.
 */
package com.meizu.health.widget.alert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meizu.cloud.pushsdk.util.MinSdkChecker;
import com.meizu.health.R;
import com.meizu.health.log.HLog;

public class HNotifaction {
    protected String TAG = HNotifaction.class.getSimpleName();

    /**
     * Shared by all methods and filled lazily; canelNotification sets it back to null.
     */
    private static NotificationManager manager = null;

    /**
     * Any failure, including the lookup, is printed and swallowed, so callers never see an
     * exception.
     */
    public static void clearNotification(Context context, int notiId) {
        try {
            if (manager == null)
                manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            // Taking the absolute value makes a negative id cancel the same entry that
            // showNotification posted under Math.abs(code).
            manager.cancel(Math.abs(notiId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void canelNotification(Context context) {
        // The manager is looked up here if this process has not cached it yet, so cancelAll
        // also clears notifications posted before the process started.
        if (manager == null)
            manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted; a failure is printed instead
        // of thrown.
        if (manager != null) {
            try {
                manager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Clearing the cache makes the next call look the manager up again from the context it
        // receives.
        manager = null;
    }

    /**
     * Any earlier notification under the same id is cleared first, then one with empty texts and
     * no tap intent is built and posted.
     */
    public static Notification showServiceNotification(Context context, int notiId){
        clearNotification(context,notiId);
        Notification notification = buildNotification(context, "", "", notiId, false);
        // Plain assignment replaces the flags set by the builder, which drops the auto-cancel flag
        // from setAutoCancel(true) before the ongoing, no-clear and foreground-service flags are
        // added.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        if (manager == null)
            manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        // This notify call is outside any try block, so a failure here reaches the caller, unlike
        // in showNotification.
        manager.notify(Math.abs(notiId), notification);
        return notification;
    }

    /**
     * A failure while posting is printed and swallowed, and the built notification is still
     * returned.
     */
    public static Notification showNotification(Context context, String title, String body,int code) {
        HLog.d("code:" + code+",title:"+title+",content:"+body);
        Notification notification = buildNotification(context, title, body, code);
        try {
            if (manager == null)
                manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(Math.abs(code), notification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * The short form always attaches the tap intent.
     */
    public static Notification buildNotification(Context context,String title,String body,int code) {
        return buildNotification(context,title,body,code, true);
    }

    /**
     * The ticker, the content text and the big-text body all use title; body reaches only the tap
     * intent's extras.
     */
    public static Notification buildNotification(Context context,String title,String body,int code, boolean needIntent) {
        String tickerText = title;
        String appName = getApplicationName(context);
        String content = title;
        PendingIntent contentIntent = null;
        Bitmap icon = null;
        // The PendingIntent is built even when needIntent is false, and it is simply not attached
        // in that case.
        contentIntent = buildPendIntent(context,body,code);
        Notification.Builder builder = new Notification.Builder(context);
        // 图标获取
        int largeIcon = R.drawable.ic_app;
        // Generated resource ids are positive, so the ic_app drawable is decoded here; the
        // getAppIcon fallback runs only for a non-positive id.
        if (largeIcon > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        } else {
            icon = getAppIcon(context);
            builder.setLargeIcon(icon);
        }
        // The small icon is the application's own icon resource id from its manifest entry.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setTicker(tickerText);
        builder.setContentTitle(appName);
        builder.setContentText(title);
        // 设置跳转intent
        if (needIntent) builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        // 设置bigview通知
        if (MinSdkChecker.isSupportBigTextStyleAndAction()) {
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(content);
            builder.setStyle(bigTextStyle);
        } else { // 如果不支持StyleAndAction则会继续使用contenText字段作为通知展示内容
            builder.setContentText(content);
        }
        // build() is used where MinSdkChecker reports support, and the older getNotification()
        // otherwise.
        return MinSdkChecker.isSupportNotificationBuild() ? builder.build() : builder.getNotification();
    }

    /**
     * The request code is the notification code, and FLAG_UPDATE_CURRENT replaces the extras of an
     * existing intent with that code. If code 5 is posted with body A and then with body B,
     * tapping either notification delivers B, while a different code keeps its own intent.
     */
    public static PendingIntent buildPendIntent(Context context, String body,int code){
        // 设置跳转intent
        Intent intent = new Intent();
        intent.putExtra("push_message_code", code);
        intent.putExtra("push_message_body", body);
        // NEW_TASK lets the activity start from the notification rather than from an activity
        // context; CLEAR_TOP reuses an existing instance in the task by finishing the activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String action = "com.meizu.flyme.push.MESSAGE";
        intent.setAction(action);
        // Restricting the package limits resolution to an activity in this app that handles the
        // action.
        intent.setPackage(context.getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, code, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }

    /**
     * 获取应用图标
     *
     * @param context
     * @return Bitmap
     */
    public static Bitmap getAppIcon(Context context) {
        // The application icon is cast to BitmapDrawable; if the package name is not found, the
        // icon loaded from ApplicationInfo is used instead.
        Bitmap icon = null;
        try {
            PackageManager pm = context.getPackageManager();
            BitmapDrawable appDw = (BitmapDrawable) pm
                    .getApplicationIcon(context.getPackageName());
            icon = appDw.getBitmap();
        } catch (PackageManager.NameNotFoundException e) {
            HLog.e("get appicon error " + e.getMessage());
            BitmapDrawable appDw = (BitmapDrawable) context
                    .getApplicationInfo().loadIcon(context.getPackageManager());
            icon = appDw.getBitmap();
        }

        return icon;
    }

    /**
     * 获取应用图标
     *
     * @param context
     * @return Bitmap
     */
    public static Bitmap getAppIcon(Context context, int resId) {
        // Any failure, such as an unknown id or a drawable that is not a bitmap and fails the
        // cast, falls back to the application icon.
        Bitmap icon = null;
        try {
            Drawable appDw = context.getResources().getDrawable(
                    resId);
            icon = ((BitmapDrawable) appDw).getBitmap();
        } catch (Exception e) {
            HLog.e("get appicon error " + e.getMessage());
            BitmapDrawable appDw = (BitmapDrawable) context
                    .getApplicationInfo().loadIcon(context.getPackageManager());
            icon = appDw.getBitmap();
        }

        return icon;
    }

    /**
     * Reads this package's label through the application context's PackageManager and returns it
     * as a String.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName =
                (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }
}
