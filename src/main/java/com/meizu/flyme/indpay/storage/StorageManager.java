package com.meizu.flyme.indpay.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meizu.flyme.indpay.process.base.util.MD5Util;

import java.security.SecureRandom;

/**
 * The SDK's own store (a private preferences file): the registered device and the device ticket.
 */
public class StorageManager {
    private static final String PREFS = "ind_pay_storage";
    private static final String KEY_DID = "device_id";
    private static final String KEY_CLIENT_SIGN_KEY = "client_sign_key";
    private static final String KEY_DEVICE_KEY = "device_key";
    private static final String KEY_TICKET = "device_ticket";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null when no device has been registered (or it was cleared).
     */
    public static ServerDeviceInfo getServerDeviceInfo(Context context) {
        SharedPreferences sp = prefs(context);
        String did = sp.getString(KEY_DID, null);
        if (TextUtils.isEmpty(did)) {
            return null;
        }
        return new ServerDeviceInfo(did, sp.getString(KEY_CLIENT_SIGN_KEY, null), sp.getString(KEY_DEVICE_KEY, null));
    }

    public static void saveServerDeviceInfo(Context context, ServerDeviceInfo info) {
        prefs(context).edit()
                .putString(KEY_DID, info.getDid())
                .putString(KEY_CLIENT_SIGN_KEY, info.getClientSignKey())
                .putString(KEY_DEVICE_KEY, info.getDeviceKey())
                .apply();
    }

    public static void clearServerDeviceInfo(Context context) {
        prefs(context).edit().remove(KEY_DID).remove(KEY_CLIENT_SIGN_KEY).remove(KEY_DEVICE_KEY).apply();
    }

    /**
     * The device ticket: a random value made on first use and kept, so every request of this
     * install carries the same one.
     */
    public static synchronized String getTicket(Context context) {
        return getOrCreate(context, KEY_TICKET);
    }

    /**
     * The value stored under key, made from a fresh random number (MD5 hex) the first time.
     */
    public static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences sp = prefs(context);
        String value = sp.getString(key, null);
        if (TextUtils.isEmpty(value)) {
            value = MD5Util.MD5Encode(String.valueOf(new SecureRandom().nextLong()), "UTF-8");
            sp.edit().putString(key, value).apply();
        }
        return value;
    }
}
