/*
 * Adapts Android's BLE stack to the client interface. It checks device support and keeps one
 * BluetoothGatt per MAC address in gattMap. The request* methods only check that a gatt exists and
 * enqueue a BleRequest. The request queue later calls the matching direct method (connect,
 * discoverServices, characteristicNotification, readCharacteristic, writeCharacteristic), and
 * results come back through GattCallbackHandler. connectedGatt tracks the last gatt reported
 * connected, and connect releases it before opening a new one, so only one link is active.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvatia.blesdk.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * android ble
 */
@SuppressLint("NewApi")
public class AndroidClientBle extends AbstractClientBle {
	/**
	 * Kept for connectGatt and for the feature and system service lookups in initialize.
	 */
	private Context context;
	/**
	 * Null when BLE is unsupported or the system has no adapter; most methods below dereference it
	 * without checking.
	 */
	private BluetoothAdapter adapter;

	/**** ble 对象 *****/
	 Map<String, BluetoothGatt> gattMap;
	/**** gatt 已连接到设备中 *****/
	 BluetoothGatt connectedGatt;

	/**** 搜索ble 回调监听 ****/
	private BluetoothAdapter.LeScanCallback scanCallback = new LeScanForwarder(this);
	/**
	 * One callback instance serves every gatt, so handlers tell devices apart by
	 * gatt.getDevice().getAddress().
	 */
	private BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

	public AndroidClientBle(Context context) {
		super(context);
		this.context = context;
		// If initialize returns false, adapter or gattMap stays null. The methods below use both
		// directly and assume initialize succeeded.
		initialize();
	}

	/**
	 * 手机蓝牙是否可用.
	 */
	@Override
	public boolean initialize() {

		// Any exception during setup, such as a failing system service lookup, yields false
		// without a notify call.
		try {
			// 设备不支持ble
			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				super.notifyBleUnsupported();
				return false;
			}

			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = manager.getAdapter();

			// 设备蓝牙插件不可用
			if (adapter == null) {
				notifyAdapterUnavailable();
				return false;
			}
			// Created only after both checks pass, so a failed initialize leaves gattMap null.
			gattMap = new HashMap<String, BluetoothGatt>();

			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * The base class runs its scan bookkeeping first; the returned value reports only whether the
	 * adapter accepted the scan.
	 */
	@Override
	public boolean startScan() {
		super.startScan();
		boolean result = adapter.startLeScan(scanCallback);
		Log.debug("AndroidBle", "startScan  > " + result);
		return result;
	}

	/**停止搜索设备*/
	@Override
	public void stopScan() {
		// The base class state is updated even if the adapter call throws; that exception is only
		// logged.
		super.stopScan();
		try {
			adapter.stopLeScan(scanCallback);
		} catch (Exception e) {
			Log.error("AndroidBle", "stopScan device >>" + e.getLocalizedMessage());
		}
	}

	@Override
	public BluetoothAdapter getBluetoothAdapter() {
		return adapter;
	}

	/**判断蓝牙是否可用*/
	@Override
	public boolean adapterEnabled() {
		// Reports false instead of throwing when initialize never obtained an adapter.
		return (adapter != null) ? adapter.isEnabled() : false;
	}

	/**连接设备*/
	@Override
	public boolean connect(String mac) {

		// Classic discovery is cancelled before a new link is opened.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}

		// 先释放已连接的gatt
		if (connectedGatt != null) {
			// The previous link is released first, so a new connect always replaces the old
			// connected device.
			connectedGatt.close();
			connectedGatt.disconnect();
			connectedGatt = null;
		}

		// With autoConnect false this is a direct attempt. A non-null gatt means the attempt
		// started, not that the link is up. The connected state arrives later in
		// onConnectionStateChange.
		BluetoothGatt gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, gattCallback);
		if (gatt == null) {
			gattMap.remove(mac);
			return false;
		} else {
			gattMap.put(mac, gatt);
			return true;
		}
	}

	/**关闭蓝牙连接*/
	@Override
	public void disconnect(String address) {
		// Unknown addresses are ignored. The entry is removed before the gatt is disconnected and
		// closed, so later lookups fail fast.
		if (gattMap.containsKey(address)) {
			BluetoothGatt gatt = gattMap.remove(address);
			if (null != gatt) {
				try {
					 gatt.disconnect();
					gatt.close();
					Log.debug("AndroidBle", "gatt close!");
				} catch (Exception e) {
					Log.error("AndroidBle", e.toString());
				}
			}
			Log.debug("AndroidBle", "gatt closed.....!");
		}

	}

	/**获取服务列表 */
	@Override
	public ArrayList<BleService> getServices(String address) {
		// String concatenation turns a null address into the key "null". Returns null when there
		// is no gatt, but an empty list when services are not yet discovered.
		BluetoothGatt gatt = gattMap.get("" + address);
		if (gatt == null) {
			return null;
		}
		ArrayList<BleService> list = new ArrayList<BleService>();
		for (BluetoothGattService _service : gatt.getServices()) {
			list.add(new BleService(_service));
		}
		return list;
	}

	@Override
	public BleService getService(String address, UUID _uuid) {

		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return null;
		}
		BluetoothGattService service = gatt.getService(_uuid);
		return service == null ? null : new BleService(service);
	}

	/**
	 * Only enqueues the request; the queue later calls readCharacteristic with the same address
	 * and wrapper.
	 */
	@Override
	public boolean requestReadCharacteristic(final String address, final GattCharacteristicWrapper _characteristic) {

		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null || _characteristic == null) {
			return false;
		}

		queueRequest(new BleRequest(RequestType.READ_CHARACTERISTIC, gatt.getDevice().getAddress(), _characteristic));
		return true;
	}

	@Override
	public boolean readCharacteristic(final String address, final GattCharacteristicWrapper _characteristic) {
		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null)
			return false;

		// Reached from the queue; unlike the request method, it does not check _characteristic for
		// null.
		return gatt.readCharacteristic(_characteristic.getAndroidCharacteristic());
	}

	@Override
	public boolean discoverServices(final String address) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			return false;
		} else {
			// If discovery cannot be started, the link is torn down, which also removes it from
			// gattMap.
			boolean result = gatt.discoverServices();
			if (!result) {
				disconnect(address);
			}
			return result;
		}
	}

	@Override
	public boolean requestCharacteristicNotification(final String address, final GattCharacteristicWrapper _characteristic) {
		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null || _characteristic == null) {
			return false;
		}
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_NOTIFICATION, gatt.getDevice().getAddress(),  _characteristic));
		return true;
	}

	/**
	 * Serves notification, indication and stop requests. The type of the request from
	 * getBleRequest decides both steps. Example: CHARACTERISTIC_INDICATION enables notifications
	 * locally (type is not STOP) and writes ENABLE_INDICATION_VALUE.
	 * CHARACTERISTIC_STOP_NOTIFICATION passes false and writes DISABLE_NOTIFICATION_VALUE.
	 */
	@Override
	public boolean characteristicNotification(final String address, final GattCharacteristicWrapper _characteristic) {
		boolean v = false;
		BleRequest request = getBleRequest();

		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null || _characteristic == null)
			return false;

		boolean enable = request.type != RequestType.CHARACTERISTIC_STOP_NOTIFICATION;

		BluetoothGattCharacteristic gattCharacteristic = _characteristic.getAndroidCharacteristic();
		if (gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
			// Without this descriptor only the local flag is set, and the method returns false.
			BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
			if (descriptor != null) {
				byte[] b = (request.type == RequestType.CHARACTERISTIC_NOTIFICATION ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: ((request.type == RequestType.CHARACTERISTIC_INDICATION) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
				if (descriptor.setValue(b)) {
					// True only means the write was started; the outcome is reported in
					// onDescriptorWrite.
					v = gatt.writeDescriptor(descriptor);
				}
			}
		}
		return v;
	}

	@Override
	public boolean requestWriteCharacteristic(final String address, final GattCharacteristicWrapper _characteristic,
			final String _value) {
		// Writes queued without a priority get 1.
		return this.requestWriteCharacteristic(address, _characteristic, _value, 1);
	}
	
	@Override
	public boolean requestWriteCharacteristic(final String address, final GattCharacteristicWrapper _characteristic, final String _value, int priority) {

		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null || _characteristic == null) {
			return false;
		}

		BleRequest request = new BleRequest(RequestType.WRITE_CHARACTERISTIC, gatt.getDevice().getAddress(), _characteristic, _value);
		// The priority value is carried in the request's retryCount field.
		request.retryCount = priority;
		queueRequest(request);
		return true;
	}

	@Override
	public boolean writeCharacteristic(final String address, final GattCharacteristicWrapper _characteristic) {
		BluetoothGatt gatt = gattMap.get(address);
		if (gatt == null) {
			Log.debug("AndroidBle", "gatt is null");
			return false;
		}
		return gatt.writeCharacteristic(_characteristic.getAndroidCharacteristic());
	}

	@Override
	public boolean requestConnect(String address) {

		BluetoothGatt gatt = gattMap.get(address);

		// Returns false while a gatt exists with no discovered services, for example right after
		// connect() and before onServicesDiscovered. With no gatt at all, CONNECT_GATT is still
		// queued.
		if (gatt != null && gatt.getServices().size() == 0) {
			return false;
		}

		queueRequest(new BleRequest(RequestType.CONNECT_GATT, address));
		return true;
	}
	
	@Override
	public String getBTAdapterMacAddr() {
		return adapter == null ? null : adapter.getAddress();
	}

	@Override
	public boolean requestIndication(String address, GattCharacteristicWrapper mReadCharacteristic) {

		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null || mReadCharacteristic == null) {
			return false;
		}

		// Indication and stop requests differ from notification only in type; all three run
		// through characteristicNotification.
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_INDICATION, gatt.getDevice().getAddress(), mReadCharacteristic));
		return true;
	}
	
	@Override
	public boolean requestStopNotification(String address, GattCharacteristicWrapper _characteristic) {
		BluetoothGatt gatt = gattMap.get(address);

		if (gatt == null || _characteristic == null) {
			return false;
		}
		queueRequest(new BleRequest(RequestType.CHARACTERISTIC_STOP_NOTIFICATION, gatt.getDevice().getAddress(),  _characteristic));
		return true;
	}
}
