package com.broadcom.bt.gatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Broadcom BLE stack's GATT characteristic (com.broadcom.bt.gatt), which the scale
 * SDK's characteristic wrapper and BroadcomClientBle use: a UUID, a value and its descriptors.
 */
public class BluetoothGattCharacteristic {
    private final UUID uuid;
    private byte[] value;
    private final Map<UUID, BluetoothGattDescriptor> descriptors = new HashMap<UUID, BluetoothGattDescriptor>();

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

    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        return descriptors.get(uuid);
    }
}
