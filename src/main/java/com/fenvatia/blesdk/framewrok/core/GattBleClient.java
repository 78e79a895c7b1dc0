/*
 * Drives Bluetooth LE GATT operations through the imported GATT profile proxy for a client built
 * on AbstractClientBle. The constructor calls initialize(), which asks for the proxy.
 * GattServiceListener later stores it in gatt and registers gattCallback. Until then, every method
 * that null-checks gatt returns false. Methods named request... only wrap their arguments in a
 * BleRequest, hand it to queueRequest() and return true, while the plainly named methods call the
 * proxy at once, looking devices up by address through the default adapter.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattBleClient extends AbstractClientBle {
	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Whether this client believes a scan is running. startScan() refuses to start another while
	 * it is true, and stopScan() only calls the proxy when it is true.
	 */
	private boolean scanning;
	BluetoothDevice device;
	/**
	 * Profile proxy. It is null until GattServiceListener receives it and null again after the
	 * service disconnects. It is written from that listener, so it is package-private.
	 */
	BluetoothGatt gatt;
	final BluetoothGattCallback gattCallback = new BleGattCallback(this);
	/**
	 * Passed to getProfileProxy. It fills in gatt and registers gattCallback once the proxy
	 * connects.
	 */
	private final BluetoothProfile.ServiceListener serviceListener = new GattServiceListener(this);

	public GattBleClient(Context context) {
		super(context);
		this.context = context;
		// The proxy arrives later through serviceListener, not before the constructor returns.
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
				// 初始化GATT
				BluetoothGattAdapter.getProfileProxy(context, serviceListener, 7);
				// true only means the proxy was requested; gatt stays null until
				// GattServiceListener.onServiceConnected runs.
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean requestIndication(String address, GattCharacteristicWrapper characterCode) {
		// The true result says only that the request was queued, not that the indication was
		// enabled.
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
		super.startScan();
		boolean isStartScan = false;
		// A scan already in progress is not restarted, and the call reports false.
		if (scanning) {
			return isStartScan;
		}
		// Without the proxy no scan can start, so the flag stays false and false is returned.
		if (gatt == null) {
			scanning = false;
			return scanning;
		} else {
			// The flag is set before the result is known, and cleared again when startScan()
			// returns false.
			scanning = true;
			// 开启蓝牙扫描
			isStartScan = gatt.startScan();
			scanning = isStartScan;
		}
		return isStartScan;
	}

	@Override
	public void stopScan() {
		super.stopScan();
		// gatt.stopScan() is reached only after a successful startScan() set the flag and while
		// the proxy is still held.
		if (scanning && gatt != null) {
			scanning = false;
			gatt.stopScan();
		}
	}

	@Override
	public boolean adapterEnabled() {
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}

	@Override
	public boolean connect(String address) {
		// getRemoteDevice runs before the gatt check, so an address the adapter rejects throws
		// IllegalArgumentException here, whereas disconnect() catches it.
		BluetoothDevice mbluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		return gatt != null ? gatt.connect(mbluetoothDevice, false) : false;
	}

	@Override
	public void disconnect(String address) {
		try {
			// An invalid address makes getRemoteDevice throw IllegalArgumentException, which is
			// caught and printed, so disconnect never propagates it.
			BluetoothDevice mbluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
			if (gatt != null) {
				// 三星取消连接接口
				gatt.cancelConnection(mbluetoothDevice);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<BleService> getServices(String address) {
		ArrayList<BleService> serviceList = new ArrayList<BleService>();
		// Requires the proxy to be connected, since gatt is used here without a null check.
		BluetoothDevice mbluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		// 三星获取所有蓝牙服务与特征值接口
		List<BluetoothGattService> mBluetoothGattServices = gatt.getServices(mbluetoothDevice);
		// 封装三星蓝牙服务
		for (BluetoothGattService mbluetoothGattService : mBluetoothGattServices) {
			serviceList.add(new BleService(mbluetoothGattService));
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
		// Only starts discovery; its outcome is reported asynchronously to the registered
		// callback.
		return gatt == null ? false : gatt.discoverServices(bluetoothAdapter.getRemoteDevice(address));
	}

	@Override
	public boolean readCharacteristic(String address, GattCharacteristicWrapper characterCode) {

		// The address is not used; the wrapper's underlying characteristic already identifies the
		// target.
		return gatt == null ? false : gatt.readCharacteristic(characterCode.getSamsungCharacteristic());
	}

	@Override
	public BleService getService(String address, UUID serviceUuid) {
		BluetoothGattService mBluetoothGattService = gatt.getService(bluetoothAdapter.getRemoteDevice(address),
				serviceUuid);
		// Returns null when the device has no service with that UUID, rather than an empty
		// wrapper.
		return mBluetoothGattService == null ? null : new BleService(mBluetoothGattService);
	}

	@Override
	public boolean requestCharacteristicNotification(String address, GattCharacteristicWrapper characterCode) {
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_NOTIFICATION, address, characterCode));
		return true;
	}

	@Override
	public boolean characteristicNotification(String address, GattCharacteristicWrapper characterCode) {
		boolean enabled = false;
		BluetoothGattCharacteristic characteristic = characterCode.getSamsungCharacteristic();
		// Local notification is enabled first, and the client configuration descriptor is looked
		// up only if that succeeds.
		if (gatt != null && gatt.setCharacteristicNotification(characteristic, true)) {
			BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
			if (clientConfig != null) {
				// The result is whether reading the descriptor started. A characteristic without
				// that descriptor yields false even though local notification was turned on.
				enabled = gatt.readDescriptor(clientConfig);
			}
		}
		return enabled;
	}

	@Override
	public boolean requestWriteCharacteristic(String address, GattCharacteristicWrapper characterCode, String content) {
		// Delegates with writeType 1.
		return requestWriteCharacteristic(address, characterCode, content, 1);
	}

	@Override
	public boolean requestWriteCharacteristic(String address, GattCharacteristicWrapper characterCode, String content,
			int writeType) {
		BleRequest request = new BleRequest(RequestType.WRITE_CHARACTERISTIC, address, characterCode);
		// writeType travels to the queue in the request's retryCount field.
		request.retryCount = writeType;
		queueRequest(request);
		return true;
	}

	@Override
	public boolean writeCharacteristic(String address, GattCharacteristicWrapper characterCode) {
		// Writes whatever value the wrapped characteristic already holds, so that value must be
		// set before this call.
		return gatt == null ? false : gatt.writeCharacteristic(characterCode.getSamsungCharacteristic());
	}

	@Override
	public boolean requestConnect(String address) {
		// Queued with no characteristic, since connecting needs only the address.
		queueRequest(new BleRequest(RequestType.CONNECT_GATT, address));
		return true;
	}

	@Override
	public BluetoothAdapter getBluetoothAdapter() {
		return this.bluetoothAdapter;
	}

	@Override
	public String getBTAdapterMacAddr() {
		// Returns null when no adapter was found.
		return bluetoothAdapter != null ? bluetoothAdapter.getAddress() : null;
	}
}
