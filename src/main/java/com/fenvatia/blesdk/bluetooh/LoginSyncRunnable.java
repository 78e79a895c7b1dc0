/*
 * Runs the sync chain from userInfoTask on the thread it is given. startSyncBleData starts it on a
 * new thread only after fresh data was saved; a null head skips it.
 */
package com.fenvatia.blesdk.bluetooh;

/** 同步线程，用于开启蓝牙同步线程 */
class LoginSyncRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;

    LoginSyncRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager) {
        manager = bleBussinessDataSyncManager;
    }

    // 开启蓝牙线程
    @Override
    public void run() {
        if (null != manager.userInfoTask) {
            com.fenvatia.blesdk.log.Log.info("BleBussinessDataSyncManager", "start sync bledata .......");
            // 开始同步数据，单独开启一个线程用于处理
            manager.userInfoTask.doSync();
        }
    }

}
