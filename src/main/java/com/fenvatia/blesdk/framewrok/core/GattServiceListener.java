/*
 * Receives the GATT profile proxy for a GattBleClient. On connection it stores the proxy in the
 * owner's gatt and registers the owner's callback. On disconnection it clears gatt, so the owner's
 * guarded methods return false.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothProfile;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;

class GattServiceListener implements BluetoothProfile.ServiceListener {

	final GattBleClient owner;

	GattServiceListener(GattBleClient owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		owner.gatt = (BluetoothGatt) proxy;
		//注册三星Gatt服务
		owner.gatt.registerApp(owner.gattCallback);
	}

	@Override
	public void onServiceDisconnected(int profile) {
		owner.gatt = null;
	}

}
