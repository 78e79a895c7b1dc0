/*
 * Turns Android GATT callbacks into calls on the owning AndroidClientBle. It maps connection
 * changes to gattMap cleanup and connect or disconnect events. After a successful connection it
 * queues service discovery. Read, write, change and descriptor results become success or failure
 * events keyed by the device address. Descriptor results are interpreted by the type of the
 * request the client is currently holding.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.fenvatia.blesdk.bluetooh.ByteUtils;
import com.fenvatia.blesdk.log.Log;

/**
 * android gate 回调处理 .
 */
class GattCallbackHandler extends BluetoothGattCallback {

	final AndroidClientBle client;

	GattCallbackHandler(AndroidClientBle client) {
		this.client = client;
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

		String address = gatt.getDevice().getAddress();

		Log.debug("AndroidBle", "onConnectionStateChange " + address + " status " + status + " newState " + newState);

		// Status 133 takes its own path: the gatt is closed and dropped from gattMap directly, not
		// through disconnect, and then 133 is reported.
		if (status == 133) {
			try {
				gatt.close();
				client.gattMap.remove(address);

				Log.debug("AndroidBle", "onConnectionStateChange state 133");

			} catch (Exception e) {
				Log.debug("AndroidBle", e.getMessage());
			}
			client.onDeviceDisconnected(gatt.getDevice(), 133);
			return;
		} if (status != BluetoothGatt.GATT_SUCCESS) {
			// Any other non-success status tears down the link through the client and forwards the
			// raw status.
			client.disconnect(address);
			client.onDeviceDisconnected(gatt.getDevice(), status);
			Log.debug("AndroidBle", "onConnectionStateChange status != BluetoothGatt.GATT_SUCCESS status:" + status);
			return;
		}

		if (newState == BluetoothProfile.STATE_CONNECTED) {
			client.connectedGatt = gatt;
			client.onDeviceConnected(gatt.getDevice());
			// Discovery goes through the queue, so it runs after any requests already waiting.
			client.queueRequest(new BleRequest(RequestType.DISCOVER_SERVICE, address));
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// The disconnect event is reported before the entry is removed and the gatt closed.
			client.onDeviceDisconnected(gatt.getDevice(), newState);
			client.disconnect(address);
			Log.debug("AndroidBle", "onConnectionStateChange devices dissconn! !");
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		String address = gatt.getDevice().getAddress();

		if (status != BluetoothGatt.GATT_SUCCESS) {
			// Failures go to onRequestResult; successes go to dedicated handlers with the device.
			client.onRequestResult(address, RequestType.DISCOVER_SERVICE, false);
		} else {
			client.onServicesDiscovered(gatt.getDevice());
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		String address = gatt.getDevice().getAddress();

		if (status != BluetoothGatt.GATT_SUCCESS) {
			client.onRequestResult(address, RequestType.READ_CHARACTERISTIC, false);
		} else {
			Log.debug("AndroidBle", "onCharacteristicRead data " + characteristic.getStringValue(0) + " alldate:" + ByteUtils.toHexString(characteristic.getValue()));
			client.onCharacteristicRead(gatt.getDevice().getAddress(),  characteristic.getUuid().toString(), status, characteristic.getValue(),	gatt.getDevice());
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		
		String address = gatt.getDevice().getAddress();
		Log.debug("AndroidBle", "onCharacteristicChanged data ");
		client.onCharacteristicChanged(address, characteristic.getUuid().toString(),  characteristic.getValue(),	gatt.getDevice());
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		
		String address = gatt.getDevice().getAddress();
		
		if (status != BluetoothGatt.GATT_SUCCESS) {
			client.onRequestResult(address, RequestType.WRITE_CHARACTERISTIC, false);
		} else {
			client.onCharacteristicWrite(gatt.getDevice().getAddress(),
					 characteristic.getUuid().toString(), status, gatt.getDevice());
		}

	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

		String address = gatt.getDevice().getAddress();
		BleRequest request = client.getBleRequest();
		
		Log.error("AndroidBle", "onDescriptorWrite  >>>  "+status);

		// Descriptor writes are handled only for the three notification-related request types. A
		// failure for any of them is reported under CHARACTERISTIC_NOTIFICATION.
		if (request.type == RequestType.CHARACTERISTIC_NOTIFICATION || request.type == RequestType.CHARACTERISTIC_INDICATION || request.type == RequestType.CHARACTERISTIC_STOP_NOTIFICATION) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				client.onRequestResult(address, RequestType.CHARACTERISTIC_NOTIFICATION, false);
			} else {
				if(request.type == RequestType.CHARACTERISTIC_NOTIFICATION){
					client.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(),  true, status);
				}else if(request.type == RequestType.CHARACTERISTIC_INDICATION){
					client.onCharacteristicIndication(address, descriptor.getCharacteristic().getUuid().toString(), status);
				}else{ //stop notification
					client.onCharacteristicNotification(address, descriptor.getCharacteristic().getUuid().toString(),  false, status);
				}
			}
		}
	}
}
