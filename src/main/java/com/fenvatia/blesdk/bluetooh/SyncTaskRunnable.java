/*
 * Runs the weight-settings fetch for the global setting task on its own thread, handing it the
 * type 11 bytes that task holds.
 */
package com.fenvatia.blesdk.bluetooh;

class SyncTaskRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final BleBussinessDataSyncManager.SyncTask task;

    SyncTaskRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager,
            BleBussinessDataSyncManager.SyncTask syncTask) {
        manager = bleBussinessDataSyncManager;
        task = syncTask;
    }

    @Override
    public void run() {
        manager.syncGlobalWeight(task.data);
    }
}
