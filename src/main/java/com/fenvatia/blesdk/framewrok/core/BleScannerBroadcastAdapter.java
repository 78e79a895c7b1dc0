/*
 * Listener for found devices; BleBroadcastReceiver passes code 6 and the scan result.
 */
package com.fenvatia.blesdk.framewrok.core;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;

/**
 * ble 扫描状态回调
 */
public interface BleScannerBroadcastAdapter {
	void scanResult(int scanType, BleScanResult bleScanResult);
}
