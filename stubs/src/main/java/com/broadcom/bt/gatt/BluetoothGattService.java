package com.broadcom.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Broadcom BLE stack's GATT service (com.broadcom.bt.gatt).
 */
public class BluetoothGattService {
    private final UUID uuid;
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

    public BluetoothGattService(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics() {
        return characteristics;
    }
}
