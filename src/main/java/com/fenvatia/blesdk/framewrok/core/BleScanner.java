package com.fenvatia.blesdk.framewrok.core;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.external.BleConnectListenerAction;
import com.fenvatia.blesdk.log.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs the client's LE scan for BleFactory and hands each device found to the callbacks (code 6),
 * once per address and scan. Starting a scan is reported with code 13.
 */
public class BleScanner implements BleScannerBroadcastAdapter {

	private AbstractClientBle client;
	private boolean scanning;
	private final Set<String> foundAddresses = new HashSet<String>();

	public void setClient(AbstractClientBle client) {
		this.client = client;
	}

	/**
	 * True when a scan can start now: a client with its adapter on and no scan running. Has no
	 * side effects.
	 */
	public synchronized boolean prepareScan() {
		return client != null && client.adapterEnabled() && !scanning;
	}

	public boolean startScan() {
		synchronized (this) {
			if (client == null) {
				return false;
			}
			foundAddresses.clear();
			scanning = client.startScan();
		}
		Log.debug("BleScanner", "startScan " + scanning);
		if (scanning) {
			BleFactory.getInstance().notifyCallbacks(BleConnectListenerAction.BLE_STARTSCANNER, null);
		}
		return scanning;
	}

	/**
	 * Returns whether a scan was running. The client is only told to stop a scan it runs, because
	 * its stopScan also resets the connection state.
	 */
	public synchronized boolean stopScan() {
		boolean wasScanning = scanning;
		if (scanning && client != null) {
			client.stopScan();
		}
		scanning = false;
		return wasScanning;
	}

	public synchronized void release() {
		stopScan();
		foundAddresses.clear();
		client = null;
	}

	/**
	 * Forgets a device, so the running scan reports it again.
	 */
	public synchronized void resetDevice(String mac) {
		if (mac != null) {
			foundAddresses.remove(mac);
		}
	}

	@Override
	public void scanResult(int scanType, BleScanResult bleScanResult) {
		if (scanType != 6 || bleScanResult == null || bleScanResult.getBleAddr() == null) {
			return;
		}
		synchronized (this) {
			if (!scanning || !foundAddresses.add(bleScanResult.getBleAddr())) {
				return;
			}
		}
		Log.debug("BleScanner", "found " + bleScanResult);
		BleFactory.getInstance().notifyCallbacks(BleConnectListenerAction.BLE_SCANDEVICE, bleScanResult);
	}
}
