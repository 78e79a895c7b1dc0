/*
 * Receives the SDK's own broadcasts and turns each into a BleScanResult for one of two static
 * listeners. register installs the filter from createIntentFilter, and onReceive builds the result
 * from the intent extras. It then sends BLE_DEVICE_FOUND to the scanner adapter with code 6, and
 * the other handled actions to the connect adapter with a fixed code per action. Both adapters are
 * static, so every receiver instance shares them, and events that arrive before they are set are
 * dropped.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.fenvatia.blesdk.bluetooh.ByteUtils;
import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;

/**
 *
 * 智能秤接收广播通知类
 *
 */
public class BleBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Public and static, so it can also be replaced directly; a later setter call overwrites the
	 * previous listener.
	 */
	public static BleScannerBroadcastAdapter scannerAdapter = null;
	private static BleConnectBroadcastAdapter connectAdapter = null;

	public static void setScannerAdapter(BleScannerBroadcastAdapter scannerAdapter) {
		BleBroadcastReceiver.scannerAdapter = scannerAdapter;
	}


	public static void setConnectAdapter(BleConnectBroadcastAdapter connectAdapter) {
		BleBroadcastReceiver.connectAdapter = connectAdapter;
	}

	// 接收广播通讯的统一接口
	public IntentFilter createIntentFilter() {
		// An action missing from this filter is never delivered to onReceive, even if a branch
		// there handles it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleBroadcastConstansAction.BLE_NOT_SUPPORTED);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_NO_BT_ADAPTER);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_STATUS_ABNORMAL);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_REQUEST_FAILED);

		intentFilter.addAction(BleBroadcastConstansAction.BLE_DEVICE_FOUND);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_GATT_CONNECTED);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_GATT_DISCONNECTED);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_SERVICE_DISCOVERED);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_CHARACTERISTIC_READ);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_CHARACTERISTIC_NOTIFICATION);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_CHARACTERISTIC_WRITE);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_CHARACTERISTIC_CHANGED);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_ON);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_OFF);
		intentFilter.addAction(BleBroadcastConstansAction.BLE_GET_UUID);

		return intentFilter;
	}

	public boolean register(Context context) {
		boolean success = false;

		if (context != null) {
			// On API 33 and later the receiver is registered as not exported, so other apps cannot
			// deliver to it; this matches the setPackage on the sending side.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(this, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, createIntentFilter());
			}
			// Returns false only for a null context.
			success = true;
		}

		return success;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException if this receiver is not currently
	 * registered; that is caught, and false is returned.
	 */
	public boolean unregister(Context context) {
		boolean success = false;

		if (context != null) {
			try {
				context.unregisterReceiver(this);
				success = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();

		BleScanResult bleScanResult = null;
		String action = intent.getAction();

		if (bundle != null) {
			BluetoothDevice bleDevice;
			// A missing device extra gives null and an empty BleScanResult, and a missing RSSI
			// reads as 0.
			bleDevice = (BluetoothDevice) bundle.getParcelable(BleBroadcastReceiver.BleBroadcastConstansIntent.EXTRA_DEVICE);
			int rssi = bundle.getInt(BleBroadcastConstansIntent.EXTRA_RSSI);
			byte[] scanRecord = bundle
					.getByteArray(BleBroadcastConstansIntent.EXTRA_SCAN_RECORD);

			// Stays -1 unless the intent carries a disconnect type, which AbstractClientBle adds
			// only to disconnect broadcasts. For example, a disconnect with type 3 yields
			// scanCount 3, and a connect yields -1.
			int disconnectType = -1;
			if (bundle.containsKey(BleBroadcastConstansIntent.EXTRA_DISSTYPE)) {
				disconnectType = bundle.getInt(BleBroadcastConstansIntent.EXTRA_DISSTYPE);
			}
			if (bleDevice == null) {
				bleScanResult = new BleScanResult();
			}else {
				bleScanResult = new BleScanResult(bleDevice.getName(), bleDevice.getAddress(), Integer.valueOf(rssi), scanRecord);
			}

			bleScanResult.setScanCount(disconnectType); // 根据广播intent里面的部件暂时区分开关机状态
		}

		// When the intent has no extras, bleScanResult stays null and is passed to the adapters as
		// null.
		if (BleBroadcastConstansAction.BLE_DEVICE_FOUND.equals(action)) {
			if (scannerAdapter != null) {
				scannerAdapter.scanResult(6,
						bleScanResult);
			}			
		} else {
			// 蓝牙连接请求回调
			if (connectAdapter != null) {
				// Each action maps to one fixed code: connected 2, disconnected 5, abnormal 9,
				// connect failure 8, unsupported or no adapter 1, read or changed 3, write 4, on
				// 0, off 11, services discovered 7. Actions without a branch, such as
				// BLE_CHARACTERISTIC_NOTIFICATION and BLE_GET_UUID, produce no callback.
				if (BleBroadcastConstansAction.BLE_GATT_CONNECTED.equals(action)) {
					// device 连接成功
					connectAdapter.notifyBleConnectResult(2, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_GATT_DISCONNECTED.equals(action)) {
					// device 连接断开
					connectAdapter.notifyBleConnectResult(5, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_STATUS_ABNORMAL.equals(action)) {
					// device 状态异常
					connectAdapter.notifyBleConnectResult(9, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_REQUEST_FAILED.equals(action)) {
					// 连接请求失败
					if (bundle.containsKey(BleBroadcastConstansIntent.EXTRA_REQUEST) && ((Integer) bundle.get(BleBroadcastConstansIntent.EXTRA_REQUEST)).intValue() == 1) {
						// Reached only when EXTRA_REQUEST is 1, which sendRequestFailedBroadcast
						// sets for CONNECT_GATT; failures of other request types are dropped.
						connectAdapter.notifyBleConnectResult(8, bleScanResult);
					}						
				} else if (BleBroadcastConstansAction.BLE_NOT_SUPPORTED.equals(action) || BleBroadcastConstansAction.BLE_NO_BT_ADAPTER.equals(action)) {
					// ble没打开 或者 ble不支持
					connectAdapter.notifyBleConnectResult(1, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_CHARACTERISTIC_READ.equals(action)
						|| BleBroadcastConstansAction.BLE_CHARACTERISTIC_CHANGED.equals(action)){
					// result 回调
					String value = ByteUtils.toHexString(bundle.getByteArray(BleBroadcastConstansIntent.EXTRA_VALUE));
					// The hex string is stored as the result before the callback, so adapters read
					// the value from bleScanResult.
					if (bleScanResult != null) {
						bleScanResult.setResult(value);
					}
					connectAdapter.notifyBleConnectResult(3, bleScanResult);

				} else if (BleBroadcastConstansAction.BLE_CHARACTERISTIC_WRITE.equals(action)) {
					// 写入请求回调
					connectAdapter.notifyBleConnectResult(4, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_ON.equals(action)) {
					// 蓝牙开启
					connectAdapter.notifyBleConnectResult(0, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_OFF.equals(action)) {
					// 蓝牙关闭
					connectAdapter.notifyBleConnectResult(11, bleScanResult);
				} else if (BleBroadcastConstansAction.BLE_SERVICE_DISCOVERED.equals(action)) {
					// 蓝牙服务发现
					connectAdapter.notifyBleConnectResult(7, bleScanResult);
				}
			}
		}
	}

	/**
	 * Extra keys shared by AbstractClientBle when sending and by onReceive when reading; a key
	 * changed on one side only is then read as missing on the other.
	 */
	public interface BleBroadcastConstansIntent {
		public static final String EXTRA_DEVICE = "DEVICE";
		public static final String EXTRA_ADDR = "ADDRESS";
		public static final String EXTRA_RSSI = "RSSI";
		public static final String EXTRA_SCAN_RECORD = "SCAN_RECORD";
		public static final String EXTRA_UUID = "UUID";
		public static final String EXTRA_VALUE = "VALUE";
		public static final String EXTRA_CONNECTED = "CONNECTED";
		public static final String EXTRA_REQUEST = "REQUEST";
		public static final String EXTRA_REASON = "REASON";
		public static final String EXTRA_STATUS = "STATUS";
		public static final String EXTRA_SOURCE = "SOURCE";
		public static final String EXTRA_DISSTYPE = "DISSTYPE";
	}
}
