package com.meizu.flyme.indpay.secure;

import android.content.Context;

import com.meizu.flyme.indpay.storage.StorageManager;

/**
 * The client key of this install. It is made at random once and kept; the device registration
 * sends it to the pay server (header x_req_k) and signs with it, and the server signs its replies
 * with it.
 */
public class KeyManager {
    private static final String KEY_CLIENT_KEY = "client_key";

    public static String clientKey(Context context) {
        return StorageManager.getOrCreate(context, KEY_CLIENT_KEY);
    }
}
