/*
 * Sends the default weight command as action 4 when the settings request got no reply. Action 4
 * passes the bytes through unchanged and is not resent.
 */
package com.fenvatia.blesdk.bluetooh;

class WeightRetryRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final byte[] weightBytes;

    WeightRetryRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager,
            byte[] bytes) {
        manager = bleBussinessDataSyncManager;
        weightBytes = bytes;
    }

    @Override
    public void run() {
        new BleCommandManager(manager.context).send(4, weightBytes, null);
    }
}
