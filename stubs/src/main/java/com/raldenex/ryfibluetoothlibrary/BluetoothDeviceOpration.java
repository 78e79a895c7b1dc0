/*
 * Stand-in for the ryfit bluetooth library's scanner (com.raldenex.ryfibluetoothlibrary), outside code that
 * can't be had: a BLE scan through Android's adapter, each device seen handed to the caller's listener.
 */
package com.raldenex.ryfibluetoothlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.raldenex.ryfibluetoothlibrary.listener.BlueScaleCallBack;

public class BluetoothDeviceOpration {
    private final BluetoothAdapter adapter;
    private BlueScaleCallBack scaleCallBack;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BlueScaleCallBack cb = scaleCallBack;
            if (cb != null) {
                cb.onLeScan(device, rssi, scanRecord);
            }
        }
    };

    public BluetoothDeviceOpration(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan(BlueScaleCallBack callBack) {
        scaleCallBack = callBack;
        adapter.startLeScan(leScanCallback);
    }

    public void stopScan() {
        adapter.stopLeScan(leScanCallback);
        scaleCallBack = null;
    }
}
