package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's MyLocationConfiguration (stubs/): how the map shows the user's position. */
public class MyLocationConfiguration {
    /** FOLLOWING moves the camera to each new position. */
    public enum LocationMode {
        NORMAL, FOLLOWING, COMPASS
    }

    public final LocationMode locationMode;
    public final boolean enableDirection;
    public final BitmapDescriptor customMarker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }
}
