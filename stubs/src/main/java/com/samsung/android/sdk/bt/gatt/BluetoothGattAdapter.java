package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Stand-in for the Samsung BLE SDK's entry point (com.samsung.android.sdk.bt.gatt). This host has no
 * Samsung Bluetooth stack, so no GATT proxy is handed out and the listener is never called.
 */
public final class BluetoothGattAdapter {
    private BluetoothGattAdapter() {
    }

    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }
}
