/*
 * Listener that receives each BleResponse ClientBleFactory forwards, code already set.
 */
package com.fenvatia.blesdk.external;

public interface BleBussinessDataCallback {

	void onResponse(BleResponse response);
}
