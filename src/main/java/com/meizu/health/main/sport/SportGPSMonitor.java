/*
 * Watches GPS on behalf of one caller. startMonitor stores an HGPSListener, then registers for
 * GPS-provider location updates (3 s / 10 m) and for GPS status events. Satellite status events
 * are throttled through isFastRequest and the shared lasttime so that at most one report goes out
 * per 3 s; each report is the count of satellites used in the fix. Provider enable and disable
 * events report true or false with 0 satellites. cancelMonitor unregisters both listeners.
 * Separate helpers check whether providers are enabled and send a broadcast to the settings
 * widget.
 */
package com.meizu.health.main.sport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.meizu.health.log.HLog;

import java.util.ArrayList;
import java.util.Iterator;

public class SportGPSMonitor {

    private static final String TAG = SportGPSMonitor.class.getSimpleName();
    private Context context;
    private LocationManager locationManager = null;
    /**
     * Set by startMonitor and never cleared, not even by cancelMonitor; while it is null, every
     * callback skips reporting.
     */
    private HGPSListener hgpsListener;

    public SportGPSMonitor(Context context){
        this.context = context;
        locationManager =  (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Time of the last satellite report that isFastRequest let through; it starts at 0, so the
     * first event always passes.
     */
    private long lasttime;
    GpsStatus.Listener gpslistener = new GpsStatus.Listener() {

        @Override
        public void onGpsStatusChanged(int event) {

            switch (event) {

                case GpsStatus.GPS_EVENT_STARTED:
                    HLog.i(TAG,"#####"+"GPS_EVENT_STARTED");
                    break;

                case GpsStatus.GPS_EVENT_STOPPED:
                    HLog.i(TAG,"#####"+"GPS_EVENT_STOPPED");
                    break;

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                    // Drops any satellite event that arrives within 3 s of the last accepted one.
                    if(isFastRequest()){
                        return;
                    }

                    GpsStatus gpsstatus = locationManager.getGpsStatus(null);

                    int maxSatellites = gpsstatus.getMaxSatellites();

                    //创建一个迭代器保存所有卫星
                    Iterator<GpsSatellite> iters = gpsstatus.getSatellites().iterator();
                    gpsstatus.getTimeToFirstFix();
                    int count = 0;
                    int current = 0;
                    ArrayList<GpsSatellite> satelliteList = new ArrayList<GpsSatellite>();
                    // Walks the satellites until the iterator ends or count passes maxSatellites,
                    // counting those marked usedInFix.
                    while (iters.hasNext() && count <= maxSatellites) {
                        GpsSatellite gpsSatellite = iters.next();
                        if (gpsSatellite.usedInFix()) {
                            current = current + 1;
                        }
                        count++;
                        satelliteList.add(gpsSatellite);
                    }

                    // Example: if 12 satellites are visible and 7 are used in the fix, this calls
                    // onGpsStatus(true, 7).
                    if(hgpsListener !=null){
                        hgpsListener.onGpsStatus(true,current);
                    }
                    break;
            }
        }
    };


    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
            HLog.i("onProviderEnabled");
            locationManager.getLastKnownLocation(provider);
            // Enabling reports 0 satellites; real counts arrive only through later satellite
            // status events.
            if(hgpsListener !=null){
                hgpsListener.onGpsStatus(true,0);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            HLog.i("onProviderDisabled");
            if(hgpsListener !=null){
                hgpsListener.onGpsStatus(false,0);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            HLog.i("onLocationChanged");
        }
    };

    public void startMonitor(HGPSListener hgpsListener){
        this.hgpsListener = hgpsListener;

        locationManager.getBestProvider(getCriteria(), true);

        // locationListener only logs fixes, so this registration is what produces the provider
        // enable/disable callbacks here.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,3*1000,10,locationListener);
        locationManager.addGpsStatusListener(gpslistener);
    }

    /**
     * Both registrations are removed; a later startMonitor registers them again and may replace
     * the callback.
     */
    public void cancelMonitor(){
        locationManager.removeGpsStatusListener(gpslistener);
        locationManager.removeUpdates(locationListener);
    }



    /**
     * gps是否开启
     */
    public boolean isOnlyGpsEnable(Context context) {
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * gps或网络定位是否开启
     */
    public static boolean isLocationEnable(Context context) {
        // A null context reports location as off without touching any system service.
        if (context == null) {
            return false;
        }
        boolean isOpenGPS = false;
        boolean isOpenWlan = false;
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        isOpenGPS = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        isOpenWlan = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True when either the GPS provider or the network provider is enabled.
        return isOpenGPS || isOpenWlan;
    }

    /**
     * 强制帮用户打开GPS
     */
    public final void openGPS(Context context) {
        // Sends an explicit broadcast to the system settings widget provider class; a
        // CanceledException is printed and swallowed.
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            PendingIntent.getBroadcast(context, 0, GPSIntent, 0).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for fine accuracy at low power, with no speed, bearing or altitude required and no
     * carrier cost allowed.
     */
    private Criteria getCriteria() {
        Criteria criteria = new Criteria();
        // 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // 设置是否要求速度
        criteria.setSpeedRequired(false);
        // 设置是否允许运营商收费
        criteria.setCostAllowed(false);
        // 设置是否需要方位信息
        criteria.setBearingRequired(false);
        // 设置是否需要海拔信息
        criteria.setAltitudeRequired(false);
        // 设置对电源的需求
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * Returns true without touching lasttime when the gap since the last accepted call is strictly
     * between 0 and 3000 ms; otherwise it moves lasttime to now. Example: accepted at 10000, then
     * a call at 12500 gives true, and a call at 13000 gives a delay of 3000, so false and lasttime
     * becomes 13000. A clock that moved backwards gives a delay of 0 or less, which is accepted.
     */
    public boolean isFastRequest(){
        long curtime = System.currentTimeMillis();
        long delay = curtime - lasttime ;
        boolean isFastRequest = false;
        if (0 < delay && delay < 3000) {
            isFastRequest = true;
        } else {
            lasttime = curtime;
            isFastRequest = false;
        }
        return isFastRequest;
    }

    /**
     * isEnable is the provider state; satellites is the used-in-fix count, or 0 for provider
     * events.
     */
    public interface HGPSListener{
        void onGpsStatus(boolean isEnable,int satellites);
    }
}
