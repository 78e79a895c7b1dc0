/*
 * Sends each hex string of a list as its own raw command, one every 250 ms, then reports to an
 * optional listener.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.external.BleSyncDataListener;

/** 逐条发送原始同步数据的任务 */
class SyncDataRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final String[] dataList;
    final BleSyncDataListener listener;
    private BleBussinessDataSyncManager.SyncTask task;

    SyncDataRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager, String[] strings,
            BleSyncDataListener bleSyncDataListener) {
        manager = bleBussinessDataSyncManager;
        dataList = strings;
        listener = bleSyncDataListener;
    }

    // 发送同步
    @Override
    public void run() {
        try {
            // Null entries are skipped but still wait 250 ms, and a wait follows the last entry
            // too, so three entries take about 750 ms.
            for (int j = 0; j < dataList.length; j++) {
                String data = dataList[j];
                if (null != data) {
                    // An action 200 task only posts the send to the main handler, so the loop does
                    // not wait for it.
                    task = manager.new SyncTask(200, 0);
                    task.setData(ByteUtils.hexToBytes(data));
                    // 同步数据
                    task.doSync();
                }
                // 休眠暂停再执行下一次同步
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (null != listener) {
                listener.onResult(true);
            }
        } catch (Exception e) {
            if (null != listener) {
                listener.onResult(false);
            }
        }
    }
}
