package com.meizu.health.main.map;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One location client and its options, shared by the listeners registered on it. The default option asks for
 * the address and GPS, in Baidu coordinates, one fix a call (scan span 0); callers set a scan span for a track.
 */
public class MapLocService {
    private final LocationClient client;
    private final Object lock = new Object();

    public MapLocService(Context context) {
        client = new LocationClient(context);
        client.setLocOption(getDefaultLocationClientOption());
    }

    /** A listener already registered is not added again. */
    public boolean registerListener(BDLocationListener listener) {
        if (listener == null) {
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(BDLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    /** A new option takes effect at the next start: a running client is stopped first. */
    public boolean setLocationOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        synchronized (lock) {
            if (client.isStarted()) {
                client.stop();
            }
            client.setLocOption(option);
        }
        return true;
    }

    public LocationClientOption getDefaultLocationClientOption() {
        LocationClientOption option = new LocationClientOption();
        option.setCoorType(MapLocUtils.CoorType_BD09LL);
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setIsNeedLocationPoiList(true);
        return option;
    }

    public void start() {
        synchronized (lock) {
            client.start();
        }
    }

    public void stop() {
        synchronized (lock) {
            client.stop();
        }
    }
}
