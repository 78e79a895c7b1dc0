/*
 * Stand-in for the ryfit bluetooth library's scan listener (com.raldenex.ryfibluetoothlibrary), outside code
 * that can't be had: one call per device the scan sees.
 */
package com.raldenex.ryfibluetoothlibrary.listener;

import android.bluetooth.BluetoothDevice;

public interface BlueScaleCallBack {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
