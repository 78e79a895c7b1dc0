package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the Samsung BLE SDK's GATT callback (com.samsung.android.sdk.bt.gatt): the events
 * the SDK's GATT proxy reports to the app registered with BluetoothGatt.registerApp.
 */
public abstract class BluetoothGattCallback {
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onServicesDiscovered(BluetoothDevice device, int status) {
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }
}
