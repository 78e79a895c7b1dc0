/*
 * A singleton service on the event core that works out a device id when started and posts it as a
 * DeviceIdEvent. It tries the telephony IMEI first. It falls back to the Android id when the
 * telephony service is absent, the phone-state permission is missing, or the IMEI is empty. onStop
 * does nothing because the service registers no listeners.
 */
package com.meizu.nebula.serviceable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.meizu.platform.event.Event;
import com.meizu.platform.event.EventCore;
import com.meizu.platform.event.Serviceable;
import com.meizu.platform.util.Logger;

/**
 * Posts the device id the push server knows this device by (sticky): the IMEI, else the Android id.
 */
public class DeviceInfoPushService extends Serviceable {
    private static DeviceInfoPushService sInstance;

    private DeviceInfoPushService(EventCore eventCore) {
        super("DeviceInfoPushService", eventCore);
    }

    public static synchronized DeviceInfoPushService getInstance(EventCore eventCore) {
        // The first caller's event core is kept; later arguments are ignored.
        if (sInstance == null) {
            sInstance = new DeviceInfoPushService(eventCore);
        }
        return sInstance;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public void onStart() {
        Context context = mEventCore.getContext();
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            id = tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            Logger.w(mTag, "[start] no imei: " + e.getMessage());
        }
        // Covers both a null IMEI (no telephony service, or an exception) and an empty one.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        Logger.d(mTag, "[start] device id " + id);
        mEventCore.post(new DeviceIdEvent().setData(id));
    }

    @Override
    public void onStop() {
    }

    public static class DeviceIdEvent extends Event<String> {
        /**
         * Computed once when the class is initialised; getId returns it so listeners can match the
         * event.
         */
        public static final int ID = Generator.generate();

        public DeviceIdEvent() {
            super("DeviceIdEvent");
        }

        @Override
        public int getId() {
            return ID;
        }
    }
}
