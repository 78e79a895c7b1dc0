/*
 * Answers connectivity questions from ConnectivityManager and WifiManager. It reports the active
 * network's type as a short string, whether that network is connected, whether the Wi-Fi radio is
 * on, and the Wi-Fi network's state. A missing system service is treated as no network rather than
 * as an error.
 */
package com.meizu.hybrid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    public static final String TYPE_NONE = "none";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_MOBILE = "mobile";

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager gives null info, which callers read as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * "wifi", "mobile", another connected type's name in lower case, or "none" when not connected.
     */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is not connected, for example one still connecting, also
        // counts as "none".
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            default:
                // For example, an active Ethernet network's type name "ETHERNET" becomes
                // "ethernet".
                return info.getTypeName().toLowerCase();
        }
    }

    public static boolean checkNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean checkWlanEnable(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Tells whether the Wi-Fi radio is switched on, not whether it is connected.
        return wm != null && wm.isWifiEnabled();
    }

    /**
     * Never null: DISCONNECTED when no Wi-Fi network is known.
     */
    public static NetworkInfo.State getWifiState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network specifically, so it answers even when another network is the
        // active one.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }
}
