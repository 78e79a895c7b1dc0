/*
 * Bound and started service that hands itself out through a local Binder, runs health-record syncs
 * on a SyncExecutor and forwards phone-call events to a band device adapter. Adapters are loaded
 * from plugins by package name and cached in deviceMap, so later calls reuse the same instance
 * until removeBleDevice drops it. The executor is started in onCreate and quit in onDestroy.
 */
package com.meizu.health.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.device.IBleDevice;

import java.util.HashMap;
import java.util.Map;

import net.jaltador.small.Small;

public class ProxyService extends Service {

	private final String TAG = ProxyService.class.getSimpleName();

	private IBinder mBinder;

	private SyncExecutor syncExecutor;

	private Map<String, IBleDevice> deviceMap = new HashMap<String, IBleDevice>();

	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new MyBinder();
		syncExecutor = new SyncExecutor(this);
		syncExecutor.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null && intent.getAction().equals("sync_health_record")) {
			// A missing extra gives device id 0. The user id comes from stored preferences, not
			// from the intent.
			int deviceId = intent.getIntExtra("deviceId", 0);
			int uid = HealthDataPerf.getUid(this);
			syncExecutor.sync(uid, deviceId);
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals("notify_phone_call")) {
			String incomingDisplay = intent.getStringExtra("incomingDisplay");
			IBleDevice bleDevice = getBleDevice("com.meizu.health.app.mband");
			if (bleDevice != null) {
				bleDevice.send("notifyPhoneCall", incomingDisplay);
			}
		} else if (intent != null && intent.getAction() != null && intent.getAction().equals("notify_phone_call_end")) {
			IBleDevice bleDevice = getBleDevice("com.meizu.health.app.mband");
			if (bleDevice != null) {
				bleDevice.send("notifyPhoneCallEnd", "");
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		syncExecutor.quit();
	}

	public class MyBinder extends Binder {
		/**
		 * Lets callers that bind in the same process reach the service object directly.
		 */
		public ProxyService getService() {
			return ProxyService.this;
		}
	}

	public IBleDevice getBleDevice(String pkgName) {
		IBleDevice bleDevice = null;
		if (deviceMap.containsKey(pkgName)) {
			bleDevice = deviceMap.get(pkgName);
		} else {
			// 从插件中创建设备适配器
			try {
				// The adapter class name is always the package name plus ".BleDeviceAdapter". A
				// failure is printed and leaves bleDevice null.
				bleDevice = (IBleDevice) Small.createExplicitObject(pkgName, pkgName + ".BleDeviceAdapter", this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only adapters that were created are cached, so a package that failed is tried again
			// on the next call.
			if (bleDevice != null) {
				deviceMap.put(pkgName, bleDevice);
			}
		}
		return bleDevice;
	}

	public void removeBleDevice(String uri) {
		if (deviceMap.containsKey(uri)) {
			deviceMap.remove(uri);
		}
	}
}
