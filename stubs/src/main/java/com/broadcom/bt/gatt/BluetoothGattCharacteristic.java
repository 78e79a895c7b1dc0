package com.broadcom.bt.gatt;

import java.util.UUID;

/**
 * Stand-in for the Broadcom BLE stack's GATT characteristic (com.broadcom.bt.gatt), which the scale
 * SDK's characteristic wrapper can hold: a UUID and a value.
 */
public class BluetoothGattCharacteristic {
    private final UUID uuid;
    private byte[] value;

    public BluetoothGattCharacteristic(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean setValue(byte[] value) {
        this.value = value;
        return true;
    }

    public byte[] getValue() {
        return value;
    }
}
