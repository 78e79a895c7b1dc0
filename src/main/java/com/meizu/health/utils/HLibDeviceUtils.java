/*
 * Static helpers that read device state from system services: the call state, a device identifier,
 * and whether an active network is available.
 */
package com.meizu.health.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.meizu.updateapk.util.Utility;

public class HLibDeviceUtils {

    private static TelephonyManager getTelManager(Context context){
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telManager;
    }

    public static int getCallState(Context context){
        return getTelManager(context).getCallState();
    }

    /**
     * Tries Utility.getIMEI first and falls back to TelephonyManager only if that throws. It
     * returns an empty string when the telephony service is also missing.
     */
    public static String getDeviceId(Context context) {
        String tmDevice = "";
        try {
            tmDevice = Utility.getIMEI(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (getTelManager(context) != null)
                tmDevice = getTelManager(context).getDeviceId();
        }

        return tmDevice;
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns false when either the manager or an active network is missing.
        if (cManager != null && cManager.getActiveNetworkInfo() != null) {
            return cManager.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }
}
