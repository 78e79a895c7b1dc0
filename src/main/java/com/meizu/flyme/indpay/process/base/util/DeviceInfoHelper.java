/*
 * Reads IMEI, serial number and MAC into one shared static object, and returns null when any of
 * the three is empty.
 */
package com.meizu.flyme.indpay.process.base.util;

import android.content.Context;
import android.text.TextUtils;

public class DeviceInfoHelper {

    private static DeviceInfoData sDeviceInfoData;

    public static DeviceInfoData getDeviceInfoData(Context context) {
        if (sDeviceInfoData == null) {
            sDeviceInfoData = new DeviceInfoData();
        }

        // All three values are read again on every call, so the cache only saves the allocation,
        // and every caller gets the same mutable instance.
        sDeviceInfoData.imei = DeviceInfo.getPhoneImei(context);
        sDeviceInfoData.sn = DeviceInfo.getPhoneSn(context);
        sDeviceInfoData.mac = DeviceInfo.getPhoneMAC(context);

        if (TextUtils.isEmpty(sDeviceInfoData.imei)
                || TextUtils.isEmpty(sDeviceInfoData.sn)
                || TextUtils.isEmpty(sDeviceInfoData.mac)) {
            // Dropping the cache makes the next call allocate a fresh object and retry all three
            // reads.
            sDeviceInfoData = null;
        }

        return sDeviceInfoData;
    }

    public static class DeviceInfoData {
        public String imei;
        public String sn;
        public String mac;
    }
}
