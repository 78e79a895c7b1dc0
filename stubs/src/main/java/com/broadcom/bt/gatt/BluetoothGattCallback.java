package com.broadcom.bt.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the Broadcom BLE stack's GATT callback (com.broadcom.bt.gatt): the events the
 * stack's GATT proxy reports to the app registered with BluetoothGatt.registerApp.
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
