/*
 * Schedules a delayed BLE connect or disconnect on the main handler, with at most one of the two
 * pending from this timer. Both schedule methods remove either pending task before posting, so the
 * latest call wins. For example, scheduleConnect(3000) followed a second later by
 * scheduleDisconnect(500) leaves only a disconnect, about 1.5 s after the first call.
 */
package com.fenvatia.blesdk.bluetooh;

import android.os.Handler;

import com.fenvatia.blesdk.bluetooh.bean.DissConnectType;
import com.fenvatia.blesdk.framewrok.core.BleFactory;

/**
 * 连接监控
 */
public class ConnectionTimer {

    
    private TimerTask connectTask;
    
    private TimerTask disconnectTask;
    
    private Handler handler;
    
    /**
     * 构造方法
     */
    public ConnectionTimer() {
        connectTask = new TimerTask(true);
        disconnectTask = new TimerTask(false);
        // Read once here. If it is null, every schedule call does nothing.
        handler = BleFactory.getInstance().getMainHandler();
    }
    
    /**
     * 在一段时间后进行连接，取消之前安排的连接或断开
     * @param timeMillis 毫秒数
     */
    public synchronized void scheduleConnect(int timeMillis) {
        if (handler != null) {
            handler.removeCallbacks(disconnectTask);
            handler.removeCallbacks(connectTask);
            handler.postDelayed(connectTask, timeMillis);
        }
    }
    
    /**
     * 在一段时间后进行断开，取消之前安排的连接或断开
     * @param timeMillis 毫秒数
     */
    public synchronized void scheduleDisconnect(int timeMillis) {
        if (handler != null) {
            handler.removeCallbacks(disconnectTask);
            handler.removeCallbacks(connectTask);
            handler.postDelayed(disconnectTask, timeMillis);
        }
    }
   
    /** 超时任务 */
    class TimerTask implements Runnable {
        
        /**
         * True runs a connect; false runs a scan stop plus a background disconnect.
         */
        boolean connect;
        
        public TimerTask(boolean connect) {
            this.connect = connect;
        }
        
        @Override
        public void run() {
            if (connect) {
                BleFactory.getInstance().connect();
                com.fenvatia.blesdk.log.Log.verbose("BleConnTimer", "timer connect!");
            } else {
                // The scan is stopped before disconnecting; the log shows whether it stopped.
                boolean result = BleFactory.getInstance().stopScan();
                BleFactory.getInstance().disconnect(DissConnectType.DISSTYPE_BACKGROUND);
                com.fenvatia.blesdk.log.Log.verbose("BleConnTimer", "timer dissconnect!isstop:" + result);
            }
        }
    }
}
