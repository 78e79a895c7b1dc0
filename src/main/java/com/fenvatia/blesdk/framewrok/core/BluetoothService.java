/*
 * A bound service that takes the BleFactory singleton when created and destroys it when the
 * service is destroyed. Clients bind and call getService through LocalBinder to reach the service.
 */
package com.fenvatia.blesdk.framewrok.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.fenvatia.blesdk.log.Log;

/**
 * 蓝牙服务，在此初始化蓝牙工厂
 *
 *
 */
public class BluetoothService extends Service {

	private static final String TAG = BluetoothService.class.getSimpleName();
	private final IBinder binder = new LocalBinder();
	public BleFactory bleManager;

	/**
	 * Returns the service instance itself, so binding works only within this process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothService getService() {
			return BluetoothService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {

		if (bleManager == null) {
			bleManager = BleFactory.getInstance();
			Log.debug(TAG, "bleservice oncreate...");
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bleManager != null) {
			bleManager.destroy();
			bleManager = null;
			Log.debug(TAG, "bleservice onDestroy...");

		}
	}

}
