/*
 * Implements AbstractClientBle on the Broadcom GATT library. The constructor asks for the profile
 * proxy, and the service listener stores it and registers gattCallback; from then on, scanning,
 * connecting, discovery, reads, writes and notification all go through that proxy. The request*
 * methods only queue a BleRequest and return true. discoverServices, readCharacteristic,
 * writeCharacteristic and characteristicNotification act on the proxy at once and return whether
 * it accepted the call, and the outcomes come back through gattCallback to the base class's on*
 * handlers.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.broadcom.bt.gatt.BluetoothGatt;
import com.broadcom.bt.gatt.BluetoothGattAdapter;
import com.broadcom.bt.gatt.BluetoothGattCallback;
import com.broadcom.bt.gatt.BluetoothGattCharacteristic;
import com.broadcom.bt.gatt.BluetoothGattDescriptor;
import com.broadcom.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE client on the Broadcom stack, built like GattBleClient for the Samsung one. The GATT proxy
 * arrives asynchronously, so gatt stays null until the service listener sets it, and calls that
 * need it return false until then.
 */
public class BroadcomClientBle extends AbstractClientBle {
	/**
	 * Kept only so that initialize can pass it to getProfileProxy.
	 */
	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Tracks this client's own scan, so stopScan calls the proxy only for a scan it started and
	 * startScan refuses to start a second one.
	 */
	private boolean scanning;
	/**
	 * Set again to null when the profile service disconnects.
	 */
	BluetoothGatt gatt;

	/**
	 * Broadcom gatt 回调处理: hands the proxy's events to this client, as BleGattCallback does for
	 * the Samsung one. The device is the one onDeviceConnected remembered.
	 */
	final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		private String address() {
			// Returns an empty string, not null, while no device is known.
			return device != null ? device.getAddress() : "";
		}

		@Override
		public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
			onDeviceFound(device, rssi, scanRecord, 0);
		}

		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
			String address = device.getAddress();
			// Any non-zero status, whatever newState is, cancels the connection and then reports
			// it with the status as the reason.
			if (status != 0) {
				disconnect(address);
				onDeviceDisconnected(device, status);
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Each successful connection is reported first and then queues exactly one service
				// discovery.
				onDeviceConnected(device);
				queueRequest(new BleRequest(RequestType.DISCOVER_SERVICE, address));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				onDeviceDisconnected(device, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothDevice device, int status) {
			if (status != 0) {
				onRequestResult(device.getAddress(), RequestType.DISCOVER_SERVICE, false);
			} else {
				// The qualifier is needed because the anonymous class's own onServicesDiscovered
				// hides the client's method of the same name; the same holds for the other
				// qualified calls below.
				BroadcomClientBle.this.onServicesDiscovered(device);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			if (status != 0) {
				onRequestResult(address(), RequestType.READ_CHARACTERISTIC, false);
			} else {
				BroadcomClientBle.this.onCharacteristicRead(address(), characteristic.getUuid().toString(), status,
						characteristic.getValue(), device);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
			if (status != 0) {
				onRequestResult(address(), RequestType.WRITE_CHARACTERISTIC, false);
			} else {
				BroadcomClientBle.this.onCharacteristicWrite(address(), characteristic.getUuid().toString(), status,
						device);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			BroadcomClientBle.this.onCharacteristicChanged(address(), characteristic.getUuid().toString(),
					characteristic.getValue(), device);
		}

		/**
		 * Notification is turned on by reading the client configuration descriptor, so its read
		 * completes the notification request.
		 */
		@Override
		public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
			BleRequest request = getBleRequest();
			// Only a pending notification request is completed; descriptor reads made for any
			// other request are dropped.
			if (request == null || request.type != RequestType.CHARACTERISTIC_NOTIFICATION) {
				return;
			}
			if (status != 0) {
				onRequestResult(address(), RequestType.CHARACTERISTIC_NOTIFICATION, false);
			} else {
				onCharacteristicNotification(address(), descriptor.getCharacteristic().getUuid().toString(), true,
						status);
			}
		}
	};

	/**
	 * Hands the GATT proxy to this client, registering the callback at once, and clears it when the
	 * service goes away.
	 */
	private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// The callback is registered as soon as the proxy arrives, so gattCallback is in place
			// before any method sees a non-null gatt.
			gatt = (BluetoothGatt) proxy;
			gatt.registerApp(gattCallback);
		}

		@Override
		public void onServiceDisconnected(int profile) {
			gatt = null;
		}
	};

	public BroadcomClientBle(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	@Override
	public boolean initialize() {
		try {
			// With no adapter, notifyAdapterUnavailable() is called. If an exception is thrown
			// instead, false is returned without that broadcast.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				notifyAdapterUnavailable();
				return false;
			} else {
				// Returns true once the proxy has been asked for, before it arrives; gatt is set
				// later by the listener.
				BluetoothGattAdapter.getProfileProxy(context, serviceListener, 7);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean requestIndication(String address, GattCharacteristicWrapper characterCode) {
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_INDICATION, address, characterCode));
		return true;
	}

	@Override
	public boolean requestStopNotification(String address, GattCharacteristicWrapper characterCode) {
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_STOP_NOTIFICATION, address, characterCode));
		return true;
	}

	@Override
	public boolean startScan() {
		// super.startScan runs before the checks, so it runs even when this method then returns
		// false.
		super.startScan();
		// A second start while scanning returns false.
		if (scanning || gatt == null) {
			return false;
		}
		// scanning keeps the proxy's answer, so a start that failed still allows a later start.
		scanning = gatt.startScan();
		return scanning;
	}

	@Override
	public void stopScan() {
		super.stopScan();
		// The proxy is told to stop only for a scan this client started, while super.stopScan runs
		// in every case.
		if (scanning && gatt != null) {
			scanning = false;
			gatt.stopScan();
		}
	}

	@Override
	public boolean adapterEnabled() {
		// Returns false instead of throwing when initialize found no adapter.
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}

	@Override
	public boolean connect(String address) {
		BluetoothDevice remote = bluetoothAdapter.getRemoteDevice(address);
		return gatt != null ? gatt.connect(remote, false) : false;
	}

	@Override
	public void disconnect(String address) {
		// getRemoteDevice throws IllegalArgumentException for a malformed address; here it is
		// printed and the method returns.
		try {
			BluetoothDevice remote = bluetoothAdapter.getRemoteDevice(address);
			if (gatt != null) {
				gatt.cancelConnection(remote);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<BleService> getServices(String address) {
		ArrayList<BleService> serviceList = new ArrayList<BleService>();
		// Needs the proxy to be connected, since gatt is used here without a null check. Each
		// service is wrapped in a BleService, in the proxy's order.
		List<BluetoothGattService> services = gatt.getServices(bluetoothAdapter.getRemoteDevice(address));
		for (BluetoothGattService service : services) {
			serviceList.add(new BleService(service));
		}
		return serviceList;
	}

	@Override
	public boolean requestReadCharacteristic(String address, GattCharacteristicWrapper characterCode) {
		queueRequest(new BleRequest(RequestType.READ_CHARACTERISTIC, address, characterCode));
		return true;
	}

	@Override
	public boolean discoverServices(String address) {
		return gatt == null ? false : gatt.discoverServices(bluetoothAdapter.getRemoteDevice(address));
	}

	@Override
	public boolean readCharacteristic(String address, GattCharacteristicWrapper characterCode) {
		return gatt == null ? false : gatt.readCharacteristic(characterCode.getBroadcomCharacteristic());
	}

	@Override
	public BleService getService(String address, UUID serviceUuid) {
		// Returns null when the device has no service with that UUID. Like getServices, it needs
		// gatt to be set.
		BluetoothGattService service = gatt.getService(bluetoothAdapter.getRemoteDevice(address), serviceUuid);
		return service == null ? null : new BleService(service);
	}

	@Override
	public boolean requestCharacteristicNotification(String address, GattCharacteristicWrapper characterCode) {
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_NOTIFICATION, address, characterCode));
		return true;
	}

	@Override
	public boolean characteristicNotification(String address, GattCharacteristicWrapper characterCode) {
		// Enabled locally, then the client configuration descriptor is read; false when the proxy
		// is missing, enabling fails, or the descriptor is absent.
		boolean enabled = false;
		BluetoothGattCharacteristic characteristic = characterCode.getBroadcomCharacteristic();
		if (gatt != null && gatt.setCharacteristicNotification(characteristic, true)) {
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
			if (clientConfig != null) {
				// A true result only means the read was started; onDescriptorRead in gattCallback
				// completes the notification request.
				enabled = gatt.readDescriptor(clientConfig);
			}
		}
		return enabled;
	}

	@Override
	public boolean requestWriteCharacteristic(String address, GattCharacteristicWrapper characterCode, String content) {
		// Uses a write type of 1 when the caller gives none.
		return requestWriteCharacteristic(address, characterCode, content, 1);
	}

	@Override
	public boolean requestWriteCharacteristic(String address, GattCharacteristicWrapper characterCode, String content,
			int writeType) {
		BleRequest request = new BleRequest(RequestType.WRITE_CHARACTERISTIC, address, characterCode);
		// The write type travels in the request's retryCount field.
		request.retryCount = writeType;
		queueRequest(request);
		return true;
	}

	@Override
	public boolean writeCharacteristic(String address, GattCharacteristicWrapper characterCode) {
		// Writes whatever value the wrapped characteristic already holds, since this method sets
		// none.
		return gatt == null ? false : gatt.writeCharacteristic(characterCode.getBroadcomCharacteristic());
	}

	@Override
	public boolean requestConnect(String address) {
		queueRequest(new BleRequest(RequestType.CONNECT_GATT, address));
		return true;
	}

	@Override
	public BluetoothAdapter getBluetoothAdapter() {
		return this.bluetoothAdapter;
	}

	@Override
	public String getBTAdapterMacAddr() {
		// Returns null when initialize found no adapter.
		return bluetoothAdapter != null ? bluetoothAdapter.getAddress() : null;
	}
}
