/*
 * Sets the failed device's scan count to 5, then notifies the factory callbacks of the GATT
 * failure. It runs on the main handler, where GattCallbackImpl posts it.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.external.BleConnectListenerAction;
import com.fenvatia.blesdk.framewrok.core.BleFactory;

class GattFailRunnable implements Runnable {
    final GattCallbackImpl callback;
    final BleScanResult bean;

    GattFailRunnable(GattCallbackImpl gattCallbackImpl, BleScanResult bleScanResult) {
        callback = gattCallbackImpl;
        bean = bleScanResult;
    }

    @Override
    public void run() {
        bean.setScanCount(5);
        BleFactory.getInstance().notifyCallbacks(BleConnectListenerAction.BLE_GATTCHARACTERISTICFAIL, bean);
    }
}
