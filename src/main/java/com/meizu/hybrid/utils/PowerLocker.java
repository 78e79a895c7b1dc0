/*
 * Keeps the CPU awake, and Wi-Fi active when it is enabled, through one shared instance. Both
 * locks are reference counted, so every lockPower call needs a matching releasePower call before a
 * lock is actually let go.
 */
package com.meizu.hybrid.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class PowerLocker {

	private static final String TAG = "MzAccountSyncLock";
	private static PowerLocker sInstance;
	private PowerManager.WakeLock mPowerLock;
	private WifiManager.WifiLock mWifiLock;
	private Context mContext;
	private int mLockCount = 0;

	private PowerLocker(Context context) {
		// The application context is kept so the singleton does not hold on to the caller's
		// context.
		mContext = context.getApplicationContext();
		PowerManager pm = (PowerManager) mContext.getSystemService(
				Context.POWER_SERVICE);
		mPowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		mPowerLock.setReferenceCounted(true);
	}

	public final static PowerLocker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PowerLocker(context);
		}

		return sInstance;
	}

	private void checkAndInitWifiLock() {
		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(TAG);
			mWifiLock.setReferenceCounted(true);
		}
	}

	public void lockPower() {
		try {
			mPowerLock.acquire();
			++mLockCount;
			WifiManager wm = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);

			// only acquire wifi lock if wifi is enable
			checkAndInitWifiLock();
			// The Wi-Fi lock is taken only when Wi-Fi is on, so its count can fall below the wake
			// lock's; releasePower checks isHeld before each release.
			if (wm.isWifiEnabled()) {
				wm.reconnect();
				mWifiLock.acquire();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releasePower() {
		try {
			checkAndInitWifiLock();
			if (null != mWifiLock) {
				if (mWifiLock.isHeld()) {
					mWifiLock.release();
				}
			}

			// Releases one reference per call; mLockCount tracks acquires not yet released.
			if (mPowerLock.isHeld()) {
				mPowerLock.release();
				--mLockCount;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
