/*
 * Calls stopResend on the given manager and swallows any exception from it, so nothing is thrown
 * into the handler running it.
 */
package com.fenvatia.blesdk.bluetooh;

class ManagerUpdateRunnable implements Runnable {
    final AbstractBleManager manager;

    ManagerUpdateRunnable(AbstractBleManager abstractBleManager) {
        manager = abstractBleManager;
    }

    @Override
    public void run() {
        try {
            manager.stopResend();
        } catch (Exception e) {
        }
    }
}
