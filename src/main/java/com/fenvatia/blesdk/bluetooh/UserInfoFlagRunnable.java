/*
 * Looks up the bound user when it runs; if there is one, it sends through BleUtils.sendUserData
 * with the app context and no callback. Raw bytes take the place of the user encoding and go out
 * as action 102.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.external.BleUserBase;
import com.fenvatia.blesdk.framewrok.core.BleFactory;

class UserInfoFlagRunnable implements Runnable {
    final BleBussinessDataSyncManager manager;
    final byte[] userData;
    final boolean isFirst;

    UserInfoFlagRunnable(BleBussinessDataSyncManager bleBussinessDataSyncManager, byte[] data, boolean isFirst) {
        manager = bleBussinessDataSyncManager;
        userData = data;
        this.isFirst = isFirst;
    }

    @Override
    public void run() {
        BleUserBase info = BleFactory.getInstance().getBindUser();
        if (null != info) {
            BleUtils.sendUserData(BleFactory.getAppContext(), null, userData, isFirst, info);
        }
    }
}
