/*
 * Sends the weight-offset command built by syncGlobalWeight, which posts this to the main handler
 * so the send runs there; each run makes a new BleCommandManager from the manager's context.
 */
package com.fenvatia.blesdk.bluetooh;

class WeightOffsetRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    /**
     * Only checked for null; its bytes are never sent.
     */
    final byte[] data;
    final byte[] weightBytes;

    WeightOffsetRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager, byte[] bytes, byte[] weightBytes) {
        manager = bleBussinessDataSyncManager;
        data = bytes;
        this.weightBytes = weightBytes;
    }

    @Override
    public void run() {
        // Whether the global-setting data exists picks action 103 or 4; weightBytes is sent either
        // way.
        if (null != data) {
            new BleCommandManager(manager.context).send(103, weightBytes, null);
        } else {
            new BleCommandManager(manager.context).send(4, weightBytes, null);
        }
    }
}
