/*
 * Runs the sync chain from userInfoTask on whatever thread runs it. startLoginSync starts it on a
 * new thread after GATT setup succeeds; a null head does nothing.
 */
package com.fenvatia.blesdk.bluetooh;

class FirstLoginSyncRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;

    FirstLoginSyncRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager) {
        manager = bleBussinessDataSyncManager;
    }

    @Override
    public void run() {
        // 开始同步数据，单独开启一个线程用于处理
        if (null != manager.userInfoTask) {
            com.fenvatia.blesdk.log.Log.info("BleBussinessDataSyncManager", "start data sync bledata first login .......");
            manager.userInfoTask.doSync();
        }
    }
}
