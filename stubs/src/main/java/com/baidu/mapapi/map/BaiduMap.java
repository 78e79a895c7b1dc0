package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's BaiduMap (stubs/): the model behind a MapView. It keeps the overlays, the camera,
 * the user's position and settings it is given, and has its view redraw from them. Safe to call from any thread.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    // the SDK's camera before any is set: the centre of Beijing at zoom 12
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f, 0f);
    private boolean myLocationEnabled;
    private MyLocationConfiguration locationConfiguration;
    private MyLocationData locationData;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private Point compassPosition;
    private OnMapTouchListener touchListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public synchronized Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.build();
        overlay.map = this;
        overlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    synchronized void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        view.postInvalidate();
    }

    /** The overlays on the map now, in the order they were added. */
    public synchronized List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    public synchronized void clear() {
        overlays.clear();
        view.postInvalidate();
    }

    public synchronized void animateMapStatus(MapStatusUpdate update) {
        status = update.apply(status, view.getWidth(), view.getHeight());
        view.postInvalidate();
    }

    public synchronized MapStatus getMapStatus() {
        return status;
    }

    /** No limit is set on where the camera may go. */
    public LatLngBounds getMapStatusLimit() {
        return null;
    }

    public synchronized void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.postInvalidate();
    }

    public synchronized boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public synchronized void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    /** In FOLLOWING mode the camera moves to the new position. */
    public synchronized void setMyLocationData(MyLocationData data) {
        locationData = data;
        if (data != null && locationConfiguration != null
                && locationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            status = new MapStatus.Builder(status).target(new LatLng(data.latitude, data.longitude)).build();
        }
        view.postInvalidate();
    }

    public synchronized MyLocationData getLocationData() {
        return locationData;
    }

    public synchronized void setMapType(int type) {
        mapType = type;
    }

    public synchronized int getMapType() {
        return mapType;
    }

    public synchronized void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public synchronized boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public synchronized void setCompassPosition(Point position) {
        compassPosition = position;
    }

    public synchronized void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    /** Called once, on the main thread, when the view has been laid out (at once if it already has). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        view.setLoadedCallback(callback);
    }

    /** The view as drawn now, handed over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(view.drawToBitmap());
            }
        });
    }

    synchronized OnMapTouchListener touchListener() {
        return touchListener;
    }

    /** What the view draws: a copy, taken under the lock. */
    synchronized Object[] drawState() {
        return new Object[]{new ArrayList<>(overlays), status, myLocationEnabled ? locationData : null};
    }
}
