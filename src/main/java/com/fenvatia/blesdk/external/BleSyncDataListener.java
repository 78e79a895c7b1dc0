package com.fenvatia.blesdk.external;

/**
 * Receives the outcome of syncBledataToDevices through BleFactory.syncData.
 */
public interface BleSyncDataListener {

	/**
	 * 同步结果回调, true 同步成功，false 同步失败
	 * 
	 * @param isSuccess
	 */
	public void onResult(boolean isSuccess);
}
