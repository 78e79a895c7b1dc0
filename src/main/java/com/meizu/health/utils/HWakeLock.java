/*
 * Holds a partial wake lock so the CPU keeps running while the screen is off. getLock creates and
 * acquires the lock once and registers WakeReceiver for screen-off and screen-on broadcasts;
 * releaseLock unregisters the receiver and releases the lock. The receiver re-requests the lock on
 * screen-off and releases everything on screen-on, so the cycle ends at the first screen-on until
 * getLock is called again. Both methods synchronize on the instance, so broadcast callbacks and
 * direct calls do not interleave.
 */
package com.meizu.health.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.meizu.health.log.HLog;

public class HWakeLock {

    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private String mTag;

    public HWakeLock(Context context, String tag){
        mContext = context;
        mTag = tag;
    }

    private boolean isRegister = false;

    /**
     * Repeated calls neither create a second lock nor register the receiver twice. Both steps use
     * the application context, so releaseLock unregisters from the same context.
     */
    public synchronized PowerManager.WakeLock getLock(){
        HLog.d("####getLock:");
        Context appContext = mContext.getApplicationContext();
        if (mWakeLock == null) {
            PowerManager mgr = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
            mWakeLock.acquire();
        }

        if (!isRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            appContext.registerReceiver(trackReceiver, intentFilter);
            isRegister = true;
        }
        return mWakeLock;
    }

    /**
     * The field is set to null before returning, so every call returns null.
     */
    public synchronized PowerManager.WakeLock releaseLock() {
        HLog.d("####releaseLock:");
        if (isRegister) {
            try {
                Context appContext = mContext.getApplicationContext();
                appContext.unregisterReceiver(trackReceiver);
                isRegister = false;
            } catch (Exception e) {

            }
        }

        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }
        return mWakeLock;
    }

    private WakeReceiver trackReceiver = new WakeReceiver();

    public class WakeReceiver extends BroadcastReceiver {
        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            HLog.d("WakeReceiver:,action:"+action);
            if (TextUtils.isEmpty(action))
                return;
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                getLock();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                releaseLock();
            }
        }
    }
}
