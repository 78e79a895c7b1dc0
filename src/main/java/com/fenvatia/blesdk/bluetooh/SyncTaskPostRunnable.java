/*
 * Sends a task's bytes as raw action 200 with no callback. The bytes are read from the task when
 * this runs on the main handler, not when it is posted.
 */
package com.fenvatia.blesdk.bluetooh;

class SyncTaskPostRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final BleBussinessDataSyncManager.SyncTask task;

    SyncTaskPostRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager,
            BleBussinessDataSyncManager.SyncTask syncTask) {
        manager = bleBussinessDataSyncManager;
        task = syncTask;
    }

    @Override
    public void run() {
        new BleCommandManager(manager.context).send(200, task.data, null);
    }
}
