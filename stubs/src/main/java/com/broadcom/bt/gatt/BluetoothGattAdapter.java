package com.broadcom.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Stand-in for the Broadcom BLE stack's entry point (com.broadcom.bt.gatt). This host has no
 * Broadcom Bluetooth stack, so no GATT proxy is handed out and the listener is never called.
 */
public final class BluetoothGattAdapter {
    private BluetoothGattAdapter() {
    }

    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }
}
