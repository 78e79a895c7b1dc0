package com.broadcom.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Broadcom BLE stack's GATT profile proxy (com.broadcom.bt.gatt): the calls the
 * scale SDK's BroadcomClientBle makes on it. Only a Broadcom Bluetooth stack hands out such a proxy;
 * this host has none (BluetoothGattAdapter.getProfileProxy), so there is no implementation here.
 */
public abstract class BluetoothGatt implements BluetoothProfile {

    public abstract boolean registerApp(BluetoothGattCallback callback);

    public abstract boolean startScan();

    public abstract void stopScan();

    public abstract boolean connect(BluetoothDevice device, boolean autoConnect);

    public abstract void cancelConnection(BluetoothDevice device);

    public abstract boolean discoverServices(BluetoothDevice device);

    public abstract List<BluetoothGattService> getServices(BluetoothDevice device);

    public abstract BluetoothGattService getService(BluetoothDevice device, UUID uuid);

    public abstract boolean readCharacteristic(BluetoothGattCharacteristic characteristic);

    public abstract boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

    public abstract boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

    public abstract boolean readDescriptor(BluetoothGattDescriptor descriptor);
}
