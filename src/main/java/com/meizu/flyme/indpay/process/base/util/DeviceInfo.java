/*
 * Reads four device identifiers, each inside its own try block so that any exception yields ""
 * rather than escaping. Exceptions here include a missing service or a refused permission. nonNull
 * folds both null and Build.UNKNOWN into "". So each getter returns either a readable value or "",
 * never null.
 */
package com.meizu.flyme.indpay.process.base.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads the phone's identifiers. Each getter gives "" when the value can't be read (no service,
 * or the permission is missing), which DeviceInfoHelper treats as unreadable.
 */
public class DeviceInfo {

    public static String getPhoneImei(Context context) {
        try {
            // A null TelephonyManager makes getDeviceId throw, and the catch turns that into "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return nonNull(tm.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneSn(Context context) {
        try {
            // From Android 8 on, the serial comes from Build.getSerial, which can throw without
            // the needed permission. Older versions read the Build.SERIAL field.
            return nonNull(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneMAC(Context context) {
        try {
            // WifiManager is taken from the application context rather than the passed context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // No connection info gives "" without calling getMacAddress.
            return info == null ? "" : nonNull(info.getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return nonNull(tm.getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    private static String nonNull(String value) {
        // Build.UNKNOWN is the placeholder the platform uses for unset build fields, so it is
        // treated like a missing value.
        return value == null || Build.UNKNOWN.equals(value) ? "" : value;
    }
}
