package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;

/** Stand-in for the Baidu map SDK's MapStatusUpdate (stubs/): a camera change, applied by BaiduMap.animateMapStatus. */
public class MapStatusUpdate {
    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 21f;

    private final MapStatus status;
    private final Float zoom;
    private final LatLng target;
    private final LatLngBounds bounds;

    MapStatusUpdate(MapStatus status, Float zoom, LatLng target, LatLngBounds bounds) {
        this.status = status;
        this.zoom = zoom;
        this.target = target;
        this.bounds = bounds;
    }

    /** The camera after this change, for a map view of width x height pixels. */
    MapStatus apply(MapStatus current, int width, int height) {
        if (status != null) {
            return status;
        }
        MapStatus.Builder b = new MapStatus.Builder(current);
        if (zoom != null) {
            b.zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        }
        if (target != null) {
            b.target(target);
        }
        if (bounds != null) {
            LatLng c = bounds.getCenter();
            b.target(c);
            double spanX = DistanceUtil.getDistance(new LatLng(c.latitude, bounds.southwest.longitude),
                    new LatLng(c.latitude, bounds.northeast.longitude));
            double spanY = DistanceUtil.getDistance(new LatLng(bounds.southwest.latitude, c.longitude),
                    new LatLng(bounds.northeast.latitude, c.longitude));
            double span = Math.max(spanX / Math.max(width, 1), spanY / Math.max(height, 1));
            if (width > 0 && height > 0 && span > 0) {
                // metres per pixel at zoom z: 156543.03 * cos(lat) / 2^z
                double z = Math.log(156543.03 * Math.cos(Math.toRadians(c.latitude)) / span) / Math.log(2);
                b.zoom((float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.floor(z))));
            }
        }
        return b.build();
    }
}
