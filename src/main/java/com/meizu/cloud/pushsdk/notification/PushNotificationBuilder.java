package com.meizu.cloud.pushsdk.notification;

/**
 * What an app may change in the notifications the push SDK shows for it.
 */
public class PushNotificationBuilder {
    private int mStatusBarIcon;

    public int getStatusBarIcon() {
        return mStatusBarIcon;
    }

    public void setStatusBarIcon(int statusBarIcon) {
        mStatusBarIcon = statusBarIcon;
    }
}
