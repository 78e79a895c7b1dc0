/*
 * On timeout, asks the BleFactory instance to disconnect with the timeout disconnect type.
 */
package com.fenvatia.blesdk.framewrok.core;

import com.fenvatia.blesdk.bluetooh.bean.DissConnectType;

/**
 * 超时断开.
 */
class DisconnectTimeoutTask implements Runnable {
	final AbstractClientBle ble;

	DisconnectTimeoutTask(AbstractClientBle ble) {
		this.ble = ble;
	}

	@Override
	public void run() {
		BleFactory.getInstance().disconnect(DissConnectType.DISSTYPE_TIMEOUT);
	}
}
