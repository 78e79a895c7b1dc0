package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.map.Places;

/**
 * Stand-in for the Baidu location SDK's LocationClient (stubs/). Fixes come from Android's LocationManager (GPS when
 * the option opens it, and the network provider); the address, when the option asks for it, from Android's
 * Geocoder, else from the nearest place the map stand-ins know (standin.map.Places). Coordinates are passed on as the platform gives them (no datum shift). Listeners are called on the
 * main looper, never inside start(); with a scan span below 1000 ms the client stops after the first fix.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";
    /** How near a known place must be to give its address when the Geocoder has none. */
    private static final double NEAR_PLACE_M = 1000;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void start() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        long minTime = option.getScanSpan() >= 1000 ? option.getScanSpan() : 0;
        Location last = null;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(provider) || (provider.equals(LocationManager.GPS_PROVIDER) && !option.isOpenGps())) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(provider, minTime, 0, platformListener, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission for " + provider);
            }
        }
        if (last != null) {
            final Location first = last;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(first);
                }
            });
        }
    }

    public void stop() {
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
        }
        locationManager.removeUpdates(platformListener);
    }

    private void deliver(Location location) {
        if (!isStarted()) {
            return;
        }
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        int satellites = location.getExtras() == null ? 0 : location.getExtras().getInt("satellites", 0);
        // The option's coordinate type is never read: BDLocation gets the platform's WGS-84
        // latitude and longitude, whereas the SDK's client converts them to the type set with
        // setCoorType.
        final BDLocation bd = new BDLocation(type, location.getLatitude(), location.getLongitude(),
                location.getAltitude(), satellites);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    bd.setAddress(a.getLocality() != null ? a.getLocality() : a.getSubAdminArea(),
                            a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null);
                }
            } catch (Exception e) {
                Log.w(TAG, "no address: " + e);
            }
        }
        if (option.isNeedAddress() && !bd.hasAddr()) {
            Object[] place = Places.nearest(location.getLatitude(), location.getLongitude(), NEAR_PLACE_M);
            if (place != null) {
                bd.setAddress((String) place[2], (String) place[1]);
            }
        }
        if (option.getScanSpan() < 1000) {
            stop();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<BDLocationListener> copy;
                synchronized (LocationClient.this) {
                    copy = new ArrayList<>(listeners);
                }
                for (BDLocationListener l : copy) {
                    l.onReceiveLocation(bd);
                }
            }
        });
    }
}
