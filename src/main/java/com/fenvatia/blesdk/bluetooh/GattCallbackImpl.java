/*
 * Receives the outcome of the GATT characteristic setup started on connect. Success starts the
 * sync chain on its own thread and then posts GattSuccessRunnable to the main handler. Failure
 * posts only GattFailRunnable, so no sync runs.
 */
package com.fenvatia.blesdk.bluetooh;

import com.fenvatia.blesdk.bluetooh.bean.BleScanResult;
import com.fenvatia.blesdk.framewrok.core.BleFactory;
import com.fenvatia.blesdk.framewrok.core.BleGattcharacteristicRunable;

// GATT 特征获取结果回调
class GattCallbackImpl implements BleGattcharacteristicRunable.BleGattcharacteristicCallBack {
    final BleBussinessDataSyncManager manager;

    GattCallbackImpl(BleBussinessDataSyncManager bleBussinessDataSyncManager) {
        manager = bleBussinessDataSyncManager;
    }

    /**
     * gatt服务成功发现通知回调函数
     * 
     * @param rst
     *            连接的设备
     */
    @Override
    public void getGattcharacteristicSuccess(final BleScanResult rst) {
        // 开始同步，注册同步管理
        manager.startLoginSync();

        // The chain thread is already started, so it and this post run independently of each
        // other.
        BleFactory.getInstance().getMainHandler().post(new GattSuccessRunnable(this, rst));
    }

    /**
     * gatt服务失败通知回调函数
     * 
     * @param rst
     *            连接的设备
     */
    @Override
    public void getGattcharacteristicFail(final BleScanResult rst) {
        // 执行失败回调
        BleFactory.getInstance().getMainHandler().post(new GattFailRunnable(this, rst));
    }

};
