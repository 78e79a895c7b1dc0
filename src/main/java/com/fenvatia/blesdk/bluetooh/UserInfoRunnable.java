/*
 * Posted by sendDevicesTime. Stored bytes go out as action 101 and are resent once after 200 ms.
 * Without them, action 1 is sent with a UserSyncState whose syncBle flag makes that command resend
 * as well.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.bluetooh.bean.UserSyncState;

class UserInfoRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final byte[] userData;

    UserInfoRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager, byte[] data) {
        manager = bleBussinessDataSyncManager;
        userData = data;
    }

    @Override
    public void run() {
        UserSyncState bean = new UserSyncState();
        bean.setSyncBle(true);

        if (null != userData) {
            new BleCommandManager(manager.context).send(101, userData, null);
        } else {
            new BleCommandManager(manager.context).send(1, bean, null);
        }
    }
}
