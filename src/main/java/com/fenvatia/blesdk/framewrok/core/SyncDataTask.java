/*
 * Runnable that syncDataAsync starts on a new thread to call syncGlobalWeight on the factory's
 * data-sync manager.
 */
package com.fenvatia.blesdk.framewrok.core;

class SyncDataTask implements Runnable {
    final BleFactory owner;

    SyncDataTask(BleFactory owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dataSyncManager.syncGlobalWeight(null);}
}
