package com.meizu.health.launch;

import android.content.Context;

import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.log.HLog;

/**
 * First work after sign-in, off the UI thread: the signed-in user's record tables, and the devices
 * the app knows (ble_hardware), which the device pages and plug-ins look up.
 */
public class LaunchInit {
    private static final String TAG = LaunchInit.class.getSimpleName();
    /** Page of each device: the plug-in pages load it from ble_hardware. */
    private static final String DEVICE_PAGE = "http://h5.example/iot/device/";

    private final Context mContext;

    public LaunchInit(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The user's record tables (records_uid, last_record_uid). */
    public void initDb(int uid) {
        HLog.d(TAG, "initDb:" + uid);
        HealthDataDbHelper.getInstance(mContext).createUserTable(uid);
    }

    /** The band (device 1, built in) and the two scales, with their plug-in packages. */
    public void initDevices() {
        HLog.d(TAG, "initDevices");
        HealthDataDbHelper helper = HealthDataDbHelper.getInstance(mContext);
        addDevice(helper, 1, "mband", "手环", "com.meizu.health.app.mband");
        addDevice(helper, 2, "fenvatia", "体脂秤", "com.meizu.health.app.fenvatia");
        addDevice(helper, 3, "ryfit", "体重秤", "com.meizu.health.app.ryfit");
    }

    private void addDevice(HealthDataDbHelper helper, int deviceId, String deviceCode, String deviceName, String pkgName) {
        helper.insertBleHardware(deviceId, deviceCode, deviceName, pkgName);
        helper.updateBleHardware(deviceId, DEVICE_PAGE + deviceCode);
    }
}
