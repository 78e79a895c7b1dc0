package com.samsung.android.sdk.bt.gatt;

/**
 * Stand-in for the Samsung BLE SDK's GATT descriptor (com.samsung.android.sdk.bt.gatt).
 */
public class BluetoothGattDescriptor {
    private final BluetoothGattCharacteristic characteristic;

    public BluetoothGattDescriptor(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
