/*
 * Reads device identifiers and ROM traits, first through reflection on vendor classes and system
 * properties, falling back to standard Android values. Each result is kept in a static field after
 * the first successful lookup. Most public getters are synchronized on the class so a cache is
 * filled under one lock; getSystemVersion is not synchronized. Failures are printed and turned
 * into a fallback value rather than thrown, except in getIMEI's TelephonyManager fallback.
 */
package com.meizu.hybrid.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Device API helper class.
 */
public class DeviceInfoUtils {

    public final static String TAG = DeviceInfoUtils.class.getSimpleName();

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private DeviceInfoUtils() {
        throw new AssertionError();
    }

    //MZ DEVICE SN
    private static String sDeviceSn;
    private static String sDeviceModel;
    private static String sDeviceIMEI;
    /**
     * Null means not yet determined; a failed lookup leaves it null so it is retried on the next
     * call.
     */
    private static Boolean sIsFlymeRom;
    private static Boolean sIsProductInternational;
    private static String sSystemVersion;
    private static final String CLASS_NAME_BUILD_EXT = "android.os.BuildExt";
    private static final String CLASS_NAME_CONTEXT_EXT = "android.content.ContextExt";

    /*******************************************************************************************
     * method: get meizu device serial number from SystemProperties class
     * declare: public SystemProperties get(String key)
     *
     * usage:
     * SystemProperties.get("ro.serialno");
     *******************************************************************************************/
    public static synchronized String getSN(Context context) {
        // SystemProperties.get returns "" rather than null on failure, and that empty value is
        // cached too, so the serial is read at most once.
        if (sDeviceSn == null) {
            sDeviceSn = SystemProperties.get(context, "ro.serialno");
        }
        Log.e(TAG, "Get Mz Device SN");
        return sDeviceSn;
    }

    /*******************************************************************************************
     * method:
     * get meizu model field in android.os.BuildExt
     *
     * usage:
     * Build.MZ_MODEL
     *******************************************************************************************/
    public static synchronized String getModel() {
        // Emptiness, not null, triggers a lookup, so an empty result is looked up again on the
        // next call.
        if (TextUtils.isEmpty(sDeviceModel)) {
            if (isFlymeRom()) {
                // Flyme ROMs take the standard model; other devices try the static MZ_MODEL field
                // of BuildExt through reflection.
                sDeviceModel = android.os.Build.MODEL;
            } else {
                try {
                    sDeviceModel = (String) ReflectHelper.getStaticField(CLASS_NAME_BUILD_EXT, "MZ_MODEL");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Falls back to Build.MODEL when the value is empty or "unknown" in any letter case.
            if (TextUtils.isEmpty(sDeviceModel) || sDeviceModel.toLowerCase().equals("unknown")) {
                Log.e(TAG, "get Mz Device Model returns null or UNKNOWN");
                sDeviceModel = android.os.Build.MODEL;
            }
        }
        return sDeviceModel;
    }

    /*******************************************************************************************
     * method:
     * get meizu IMEI num from android.telephony.MzTelephonyManager
     *
     * usage:
     * android.telephony.MzTelephonyManager.getDeviceId()
     *******************************************************************************************/
    public static synchronized String getIMEI(Context context) {
        // Tries the vendor MzTelephonyManager first; a failure there only prints a trace.
        if (TextUtils.isEmpty(sDeviceIMEI)) {
            try {
                sDeviceIMEI = (String) ReflectHelper.invokeStatic("android.telephony.MzTelephonyManager",
                        "getDeviceId", null, null);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            if (TextUtils.isEmpty(sDeviceIMEI)) {
                // This fallback sits outside any try, so if getDeviceId throws, e.g. for a missing
                // phone-state permission, the exception reaches the caller.
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                sDeviceIMEI = tm.getDeviceId();
            }
        }
        Log.e(TAG, "Get Mz Device IMEI");
        return sDeviceIMEI;
    }


    /*******************************************************************************************
     * method: check whether current ROM is flyme rom
     * check target method:
     * android.os.BuildExt#isFlymeRom()
     *******************************************************************************************/
    public static synchronized boolean isFlymeRom() {
        if (sIsFlymeRom != null) {
            return sIsFlymeRom;
        } else {
            try {
                // Unboxing the reflective result throws NullPointerException if it is null; that
                // is caught below and reported as false without caching.
                boolean flyme = (Boolean) ReflectHelper.invokeStatic(
                        CLASS_NAME_BUILD_EXT, "isFlymeRom", null);
                if (flyme) {
                    sIsFlymeRom = true;
                } else {
                    sIsFlymeRom = false;
                }
                return sIsFlymeRom;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*******************************************************************************************
     * method: get whether the product is intl version
     * check target method:
     * android.os.BuildExt#isProductInternational
     *******************************************************************************************/
    public static synchronized boolean isProductInternational() {
        if (sIsProductInternational != null) {
            return sIsProductInternational;
        } else {
            try {
                // Same caching as isFlymeRom: a failed lookup returns false, is not cached, and is
                // retried on the next call.
                boolean result = (Boolean) ReflectHelper.invokeStatic(CLASS_NAME_BUILD_EXT, "isProductInternational", null);
                if (result) {
                    sIsProductInternational = true;
                } else {
                    sIsProductInternational = false;
                }
                return sIsProductInternational;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*******************************************************************************************
     * method:
     * get system version name
     *******************************************************************************************/
    public static String getSystemVersion(Context context) {
        try {
            if (TextUtils.isEmpty(sSystemVersion)) {
                //获取flyme系统版本
                String versionCode = SystemProperties.get(context, "ro.build.mask.id");
                // get returns "" on failure, which passes this check; the emptiness test on return
                // then supplies the Build.DISPLAY fallback.
                if (versionCode != null) {
                    sSystemVersion = versionCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // e.g. an empty or unreadable property yields Build.DISPLAY, and the property is read
        // again next time.
        return TextUtils.isEmpty(sSystemVersion) ? android.os.Build.DISPLAY : sSystemVersion;
    }

}
