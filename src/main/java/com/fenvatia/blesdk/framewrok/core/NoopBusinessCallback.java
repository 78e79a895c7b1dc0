/*
 * Completion callback that ignores both result and code; bindUser passes it to
 * BleUtils.sendUserData.
 */
package com.fenvatia.blesdk.framewrok.core;

import com.fenvatia.blesdk.bluetooh.BleBussinessCallbak;

class NoopBusinessCallback implements BleBussinessCallbak {
    final BleFactory owner;

    NoopBusinessCallback(BleFactory owner) {
        this.owner = owner;
    }

    @Override
    public void complete(boolean result, int code) {}
}
