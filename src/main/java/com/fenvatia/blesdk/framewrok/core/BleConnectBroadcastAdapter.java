/*
 * Listener receiving a per-event connection code and the matching BleScanResult.
 */
package com.fenvatia.blesdk.framewrok.core;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;

/**
 * ble连接状态回调
 */
public interface BleConnectBroadcastAdapter {
	void notifyBleConnectResult(int conetType, BleScanResult bleScanResult);
}
