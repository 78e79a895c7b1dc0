/*
 * Wraps a GATT characteristic from one of three BLE stacks (the platform API, Broadcom or Samsung)
 * behind one type. Each constructor records the stack in sdkType and stores the object in the
 * matching field, leaving the other two null. getUuid, setValue2 and getValue2 dispatch on sdkType
 * to that field, so callers need not know which stack produced the characteristic. Only the
 * platform constructor sets a description.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fenvatia.blesdk.external.BLESDK;

import java.util.UUID;

@SuppressLint("NewApi")
public class GattCharacteristicWrapper {

	private BluetoothGattCharacteristic gattCharacteristic;
	private com.broadcom.bt.gatt.BluetoothGattCharacteristic broadcomCharacteristic;
	private com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic samsungCharacteristic;
	/**
	 * Picks which of the three characteristic fields is in use; only the constructors set it.
	 */
	private BLESDK sdkType;
	private String description;

	public GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic){
		sdkType = BLESDK.ANDROID;
		setAndroidCharacteristic(characteristic);

		initDescription();
	}
	public GattCharacteristicWrapper(com.broadcom.bt.gatt.BluetoothGattCharacteristic characteristic) {
		sdkType = BLESDK.BROADCOM;
		setBroadcomCharacteristic(characteristic);
	}

	public GattCharacteristicWrapper(com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic characteristic) {
		sdkType = BLESDK.SAMSUNG;
		setSamsungCharacteristic(characteristic);
	}

	/**
	 * Returns null if sdkType matches none of the three stacks.
	 */
	public UUID getUuid() {
		return sdkType == BLESDK.ANDROID ? getAndroidCharacteristic().getUuid()
				: sdkType == BLESDK.BROADCOM ? getBroadcomCharacteristic()
						.getUuid() :sdkType == BLESDK.SAMSUNG ? getSamsungCharacteristic().getUuid() : null;
	}

	protected BluetoothGattCharacteristic getAndroidCharacteristic() {
		return gattCharacteristic;
	}

	/**
	 * @return the broadcomCharacteristic
	 */
	protected com.broadcom.bt.gatt.BluetoothGattCharacteristic getBroadcomCharacteristic() {
		return broadcomCharacteristic;
	}

	/**
	 * @param broadcomCharacteristic the broadcomCharacteristic to set
	 */
	protected void setBroadcomCharacteristic(
			com.broadcom.bt.gatt.BluetoothGattCharacteristic broadcomCharacteristic) {
		this.broadcomCharacteristic = broadcomCharacteristic;
	}
	/**
	 * Returns the chosen stack's setValue result, or false for an unmatched type.
	 */
	public boolean setValue2(byte[] value) {
		return sdkType == BLESDK.ANDROID ? getAndroidCharacteristic().setValue(
				value)
				: sdkType == BLESDK.SAMSUNG ? samsungCharacteristic
						.setValue(value) : sdkType == BLESDK.BROADCOM ? broadcomCharacteristic
								.setValue(value) : false;
	}
	/**
	 * Reads the value from the field sdkType selects, or returns null when no stack matches.
	 */
	public byte[] getValue2() {
		return sdkType == BLESDK.ANDROID ? getAndroidCharacteristic().getValue()
				: sdkType == BLESDK.SAMSUNG ? samsungCharacteristic.getValue() : sdkType == BLESDK.BROADCOM ? broadcomCharacteristic
						.getValue() : null;
	}
	/**
	 * @return the samsungCharacteristic
	 */
	protected com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic getSamsungCharacteristic() {
		return samsungCharacteristic;
	}

	/**
	 * @param samsungCharacteristic the samsungCharacteristic to set
	 */
	protected void setSamsungCharacteristic(
			com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic samsungCharacteristic) {
		this.samsungCharacteristic = samsungCharacteristic;
	}
	/**
	 * @param gattCharacteristic the gattCharacteristic to set
	 */
	protected void setAndroidCharacteristic(
			BluetoothGattCharacteristic gattCharacteristic) {
		this.gattCharacteristic = gattCharacteristic;
	}
	private void initDescription() {
		description = "Unknown characteristic";
	}

}
