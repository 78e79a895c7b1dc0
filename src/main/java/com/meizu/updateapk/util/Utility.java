package com.meizu.updateapk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device and package facts the updater sends to the server.
 */
public class Utility {

    /** The phone's IMEI; throws when it can't be read (no permission, no phone). */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return tm.getImei();
        }
        return tm.getDeviceId();
    }

    /** The installed version name of the package, "0" when it is not installed. */
    public static String getSubmitAppVersionString(Context context, String packageName) {
        try {
            String version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return version == null ? "0" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
