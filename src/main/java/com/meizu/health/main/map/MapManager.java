/*
 * Runs device location through one shared instance. startLocation stores a callback and a
 * persistent flag, registers mListener with the location service and starts it. Each usable fix
 * goes through parseCallBackLocation, which hands the callback a list of zero or one HLocation.
 * When persistent is false, the first delivered fix clears the callback and calls stopLocation,
 * which unregisters the listener and stops the service. The constructor already prepares a
 * service, so startLocation works without initLocation or initMap.
 */
package com.meizu.health.main.map;

import android.content.Context;
import android.os.Vibrator;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;
import com.meizu.health.application.HApplication;
import com.meizu.health.log.HLog;
import com.meizu.health.receiver.HMapReceiver;

import java.util.ArrayList;
import java.util.List;

public class MapManager {

    /**
     * Gets an empty list when the fix has no address, otherwise one entry.
     */
    public interface LocCallBack {
        public abstract void onResult(List<HLocation> list);
    }

    private final String TAG = MapManager.class.getSimpleName();
    private static MapManager sManager = null;
    private MapLocService mapLocService;
    /**
     * Only initLocation writes this: true after it succeeds, false if it throws.
     */
    private boolean mInit = false;

    private Vibrator mVibrator;
    private LocCallBack mLocCallBack;
    private boolean mPersistent;

    /**
     * Synchronized so two threads calling first at once still create only one instance.
     */
    public static synchronized MapManager get() {
        if (sManager == null) {
            sManager = new MapManager();
        }
        return sManager;
    }

    private MapManager() {
        Context application = HApplication.getAppContext();
        mapLocService = new MapLocService(application);
        mVibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        SDKInitializer.initialize(application);
    }

    /**
     * A null context does nothing, and any exception from registering or initializing is
     * swallowed.
     */
    public void initMap(Context context) {
        if (context != null) {
            try {
                HMapReceiver.register(context);
                Context application = context.getApplicationContext();
                SDKInitializer.initialize(application);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the service built in the constructor, so a later startLocation uses the new one.
     */
    public void initLocation(Context context) {
        if (context != null) {
            try {
                Context application = context.getApplicationContext();
                mapLocService = new MapLocService(application);
                mVibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
                SDKInitializer.initialize(application);
                mInit = true;
            } catch (Exception e) {
                mInit = false;
            }
        }
    }

    public void stopLocation() {
        HLog.d("###stopLocation");
        if (mapLocService != null && mListener != null) {
            mapLocService.unregisterListener(mListener); //注销掉监听
            mapLocService.stop(); //停止定位服务
        }
    }

    public void startLocation(Context context, LocCallBack callback) {
        startLocation(context, false, callback);
    }

    /**
     * The listener is registered and the options set before start, so the first fix already
     * reaches mListener; a new call replaces any earlier callback.
     */
    public void startLocation(Context context, boolean persistent, LocCallBack callback) {
        mLocCallBack = callback;
        mPersistent = persistent;
        mapLocService.registerListener(mListener);
        mapLocService.setLocationOption(mapLocService.getDefaultLocationClientOption());
        mapLocService.start();// 定位SDK
    }

    /**
     * 实现定位回调监听
     */
    private BDLocationListener mListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null and server-error fixes are dropped without a callback, so in one-shot mode
            // location keeps running until a usable fix arrives.
            if (null != location && location.getLocType() != BDLocation.TypeServerError) {
                final boolean hasAddr = location.hasAddr();
                HLog.d(TAG, "hasAddr:" + hasAddr + ",addr:" + location.hasAddr()
                        + ",time:" + System.currentTimeMillis());
                parseCallBackLocation(location);
            }
        }
    };

    private void parseCallBackLocation(BDLocation location) {
        if (mLocCallBack != null) {
            List<HLocation> poisResult = new ArrayList<HLocation>();
            if (location != null && location.hasAddr()) {
                HLocation result = new HLocation()
                        .setCityname(location.getCity())
                        .setAddress(location.getAddrStr())
                        .setLatitude(location.getLatitude())
                        .setLongitude(location.getLongitude());
                poisResult.add(result);
            }
            mLocCallBack.onResult(poisResult);
        }
        // Runs even when no callback is set, so any delivered fix ends one-shot mode.
        if (!mPersistent) {
            mLocCallBack = null;
            MapManager.get().stopLocation();
        }

    }
}
