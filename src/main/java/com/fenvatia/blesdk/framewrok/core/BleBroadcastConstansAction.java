/*
 * Action strings for the SDK's broadcasts, shared by AbstractClientBle when sending and by
 * BleBroadcastReceiver when filtering and dispatching; every value uses the com.fenvatia.blesdk
 * prefix.
 */
package com.fenvatia.blesdk.framewrok.core;

public interface BleBroadcastConstansAction {

	// Broadcasted intents
	public static final String BLE_NOT_SUPPORTED = "com.fenvatia.blesdk.not_supported";
	public static final String BLE_NO_BT_ADAPTER = "com.fenvatia.blesdk.no_bt_adapter";
	public static final String BLE_STATUS_ABNORMAL = "com.fenvatia.blesdk.status_abnormal";

	/**
	 * Carries EXTRA_ADDR, EXTRA_REQUEST (1 for a connect, 0 otherwise) and the FailReason ordinal
	 * in EXTRA_REASON.
	 */
	public static final String BLE_REQUEST_FAILED = "com.fenvatia.blesdk.request_failed";

	public static final String BLE_DEVICE_FOUND = "com.fenvatia.blesdk.device_found";
	public static final String BLE_GATT_CONNECTED = "com.fenvatia.blesdk.gatt_connected";
	public static final String BLE_GATT_DISCONNECTED = "com.fenvatia.blesdk.gatt_disconnected";
	public static final String BLE_SERVICE_DISCOVERED = "com.fenvatia.blesdk.service_discovered";
	public static final String BLE_CHARACTERISTIC_READ = "com.fenvatia.blesdk.characteristic_read";
	public static final String BLE_CHARACTERISTIC_NOTIFICATION = "com.fenvatia.blesdk.characteristic_notification";
	public static final String BLE_CHARACTERISTIC_WRITE = "com.fenvatia.blesdk.characteristic_write";
	public static final String BLE_CHARACTERISTIC_CHANGED = "com.fenvatia.blesdk.characteristic_changed";
	public static final String BLE_CHARACTERISTIC_INDICATION = "com.fenvatia.blesdk.characteristic_indication";

	// 蓝牙服务状态广播
	public static final String BLE_ON = "com.fenvatia.blesdk.on";
	/**
	 * BLE_ON and BLE_OFF reach the connect adapter as codes 0 and 11.
	 */
	public static final String BLE_OFF = "com.fenvatia.blesdk.off";

	// 获取UUID的广播
	public static final String BLE_GET_UUID = "com.fenvatia.blesdk.getuuid";
}
