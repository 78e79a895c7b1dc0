package com.broadcom.bt.gatt;

/**
 * Stand-in for the Broadcom BLE stack's GATT descriptor (com.broadcom.bt.gatt).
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
