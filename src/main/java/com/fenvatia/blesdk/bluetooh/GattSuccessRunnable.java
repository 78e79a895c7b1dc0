/*
 * Passes a device whose GATT characteristics were found on to BleFactory's callbacks, on whatever
 * thread runs it.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.external.BleConnectListenerAction;
import com.fenvatia.blesdk.framewrok.core.BleFactory;

class GattSuccessRunnable implements Runnable {
    final GattCallbackImpl callback;
    /**
     * Passed on unchanged; unlike the fail path, no scan count is set first.
     */
    final BleScanResult bean;

    GattSuccessRunnable(GattCallbackImpl gattCallbackImpl, BleScanResult bleScanResult) {
        callback = gattCallbackImpl;
        bean = bleScanResult;
    }

    @Override
    public void run() {
        // Reports code 15 with the connected device through BleFactory.
        BleFactory.getInstance().notifyCallbacks(BleConnectListenerAction.BLE_GATTCHARACTERISTIC_SUCCESS, bean);
    }

}
