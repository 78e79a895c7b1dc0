/*
 * Reads the device serial once at start and posts it as a sticky SnEvent, so listeners that
 * register later still get it from EventCore's replay.
 */
package com.meizu.platform.event;

import android.annotation.SuppressLint;
import android.os.Build;

import com.meizu.platform.util.Logger;

/**
 * Posts the device's serial number (sticky) when it starts.
 */
public class DeviceInfoService extends Serviceable {
    private static DeviceInfoService sInstance;

    private DeviceInfoService(EventCore eventCore) {
        super("DeviceInfoService", eventCore);
    }

    public static synchronized DeviceInfoService get(EventCore eventCore) {
        if (sInstance == null) {
            sInstance = new DeviceInfoService(eventCore);
        }
        return sInstance;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public void onStart() {
        String sn;
        try {
            // getSerial throws SecurityException without the phone-state permission; the older
            // Build.SERIAL field is read instead.
            sn = Build.getSerial();
        } catch (SecurityException e) {
            sn = Build.SERIAL;
        }
        Logger.d(mTag, "[start] sn " + sn);
        mEventCore.post(new SnEvent().setData(sn));
    }

    @Override
    public void onStop() {
    }

    public static class SnEvent extends Event<String> {
        public static final int ID = Generator.generate();

        public SnEvent() {
            super("SnEvent");
        }

        @Override
        public int getId() {
            return ID;
        }
    }
}
