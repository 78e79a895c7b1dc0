/*
 * Forwards each legacy LE scan result (device, RSSI, raw scan record) to the client's
 * onDeviceFound, with 0 as its last argument.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 设备搜索的监听.
 */
class LeScanForwarder implements android.bluetooth.BluetoothAdapter.LeScanCallback {
	final AndroidClientBle client;

	LeScanForwarder(AndroidClientBle _client) {
		client = _client;
	}

	@Override
	public void onLeScan(final BluetoothDevice _device, final int _rssi, final byte[] scanRecord) {
		// 将搜索结果转交给客户端
		client.onDeviceFound( _device, _rssi, scanRecord, 0);
	}

}
