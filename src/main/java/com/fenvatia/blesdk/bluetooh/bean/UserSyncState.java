/*
 * Pairs a user with a weight and a flag that records whether the user has been synced to the
 * scale; the weight starts at 0 and the flag at false.
 */
package com.fenvatia.blesdk.bluetooh.bean;

import com.fenvatia.blesdk.external.BleUserBase;

/**
 * 同步到蓝牙秤的用户.
 */

public class UserSyncState {
    private BleUserBase user;
    private float weight = 0f;
    private boolean syncBle = false;
    public boolean isSyncBle() {
        return syncBle;
    }

    public void setSyncBle(boolean syncBle) {
        this.syncBle = syncBle;
    }

    public BleUserBase  getUser(){
       return user;
    }

    public void setUser(BleUserBase user ){
        this.user = user;
    }
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
