/*
 * Turns the Samsung GATT proxy's events into calls on the owning GattBleClient. A successful
 * connection records the device on the client and queues service discovery. Any non-zero status
 * becomes a failed request result. Successful reads, writes and changes pass on the
 * characteristic's UUID and value. Events that carry no device are tied to owner.device, the
 * device last recorded on connect.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;

/**
 * Samsung gatt 回调处理: hands the Samsung proxy's events to the owning client, as
 * GattCallbackHandler does for Android's.
 */
class BleGattCallback extends BluetoothGattCallback {

	final GattBleClient owner;

	BleGattCallback(GattBleClient owner) {
		this.owner = owner;
	}

	/**
	 * Returns an empty string, not null, before any device has connected, so the client always
	 * gets a string address.
	 */
	private String address() {
		return owner.device != null ? owner.device.getAddress() : "";
	}

	@Override
	public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
		owner.onDeviceFound(device, rssi, scanRecord, 0);
	}

	@Override
	public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
		String address = device.getAddress();
		// A non-zero status counts as a broken link whatever newState says: the connection is
		// cancelled first, then reported with the status as the reason.
		if (status != 0) {
			owner.disconnect(address);
			owner.onDeviceDisconnected(device, status);
			return;
		}
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			// Set before onDeviceConnected, so address() and the later read, write and change
			// callbacks resolve to this device.
			owner.device = device;
			owner.onDeviceConnected(device);
			// Each successful connection queues one service discovery on the client instead of
			// starting it from this callback.
			owner.queueRequest(new BleRequest(RequestType.DISCOVER_SERVICE, address));
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			owner.onDeviceDisconnected(device, newState);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothDevice device, int status) {
		if (status != 0) {
			owner.onRequestResult(device.getAddress(), RequestType.DISCOVER_SERVICE, false);
		} else {
			owner.onServicesDiscovered(device);
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
		if (status != 0) {
			owner.onRequestResult(address(), RequestType.READ_CHARACTERISTIC, false);
		} else {
			owner.onCharacteristicRead(address(), characteristic.getUuid().toString(), status, characteristic.getValue(), owner.device);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
		if (status != 0) {
			owner.onRequestResult(address(), RequestType.WRITE_CHARACTERISTIC, false);
		} else {
			owner.onCharacteristicWrite(address(), characteristic.getUuid().toString(), status, owner.device);
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
		owner.onCharacteristicChanged(address(), characteristic.getUuid().toString(), characteristic.getValue(), owner.device);
	}

	/**
	 * GattBleClient turns notification on by reading the client configuration descriptor, so its
	 * read completes the notification request.
	 */
	@Override
	public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
		BleRequest request = owner.getBleRequest();
		// A descriptor read made for any other request is ignored here, so only a pending
		// notification request is completed by this callback.
		if (request == null || request.type != RequestType.CHARACTERISTIC_NOTIFICATION) {
			return;
		}
		if (status != 0) {
			owner.onRequestResult(address(), RequestType.CHARACTERISTIC_NOTIFICATION, false);
		} else {
			owner.onCharacteristicNotification(address(), descriptor.getCharacteristic().getUuid().toString(), true, status);
		}
	}
}
