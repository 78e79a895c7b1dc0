/*
 * Each run resends once and counts it. At the action's limit, the pending resend is removed and
 * the timeout runs 2000 ms later; otherwise the resend runs again after the sleep time. With zero
 * allowed resends, one resend still happens before the timeout is scheduled.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.framewrok.core.BleFactory;

/** 重发的线程 */
class ResendRunnable implements Runnable {
    final AbstractBleManager manager;

    ResendRunnable(AbstractBleManager abstractBleManager) {
        manager = abstractBleManager;
    }

    // 重发开始
    @Override
    public void run() {
        manager.resend();// 重新发送命令
        manager.resendCount++;// 重发计数
        if (manager.resendCount >= manager.getResendTimes()) {// 达到重发次数
            BleFactory.getInstance().getMainHandler().removeCallbacks(manager.resendTask);// 移除重发runnable
            BleFactory.getInstance().getMainHandler().postDelayed(manager.timeoutTask, 2000);// 2s后执行超时runnable
        } else {// 未达到重发次数，计算休眠时间
            BleFactory.getInstance().getMainHandler().postDelayed(manager.resendTask, manager.getResendSleepTime());// 休眠时间
        }
    }
}
