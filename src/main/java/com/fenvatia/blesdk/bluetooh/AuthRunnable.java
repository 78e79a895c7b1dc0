/*
 * Sends the connect-time auth step on the main handler. Stored bytes go out raw as action 100;
 * with none it sends action 0, whose body BleCommandManager builds itself.
 */
package com.fenvatia.blesdk.bluetooh;

class AuthRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final byte[] authData;

    AuthRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager, byte[] bytes) {
        manager = bleBussinessDataSyncManager;
        authData = bytes;
    }

    @Override
    public void run() {
        if (null != authData) {
            new BleCommandManager(manager.context).send(100, authData, null);
        } else {
            new BleCommandManager(manager.context).send(0, null, null);
        }
    }
}
