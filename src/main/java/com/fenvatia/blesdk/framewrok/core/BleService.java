/*
 * Turns a service from any of the three GATT stacks into one type that does not depend on the
 * stack. Each constructor copies the service UUID and wraps every characteristic in a
 * GattCharacteristicWrapper, in the order the stack lists them, so callers such as the clients'
 * getServices deal with one type only.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One GATT service of the Android, Samsung or Broadcom stack, with its characteristics wrapped for
 * the SDK.
 */
@SuppressLint("NewApi")
public class BleService {

	private final UUID uuid;
	/**
	 * Filled once in the constructor. getCharacteristics returns this list itself, so a caller's
	 * changes to it show up in the service.
	 */
	private final ArrayList<GattCharacteristicWrapper> characteristics = new ArrayList<GattCharacteristicWrapper>();

	public BleService(android.bluetooth.BluetoothGattService service) {
		uuid = service.getUuid();
		for (android.bluetooth.BluetoothGattCharacteristic c : service.getCharacteristics()) {
			characteristics.add(new GattCharacteristicWrapper(c));
		}
	}

	public BleService(com.samsung.android.sdk.bt.gatt.BluetoothGattService service) {
		uuid = service.getUuid();
		for (com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic c : service.getCharacteristics()) {
			characteristics.add(new GattCharacteristicWrapper(c));
		}
	}

	public BleService(com.broadcom.bt.gatt.BluetoothGattService service) {
		uuid = service.getUuid();
		for (com.broadcom.bt.gatt.BluetoothGattCharacteristic c : service.getCharacteristics()) {
			characteristics.add(new GattCharacteristicWrapper(c));
		}
	}

	public UUID getUuid() {
		return uuid;
	}

	public ArrayList<GattCharacteristicWrapper> getCharacteristics() {
		return characteristics;
	}
}
