/*
 * Holds one location fix: coordinates, altitude, fix type and satellite count, set through a
 * package-private constructor, plus an optional address set through setAddress.
 */
package com.baidu.location;

/** Stand-in for the Baidu location SDK's BDLocation (stubs/): one fix, made by LocationClient from Android's. */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private double latitude;
    private double longitude;
    private double altitude;
    private int locType;
    private int satelliteNumber;
    private String city;
    private String addrStr;

    public BDLocation() {
    }

    BDLocation(int locType, double latitude, double longitude, double altitude, int satelliteNumber) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.satelliteNumber = satelliteNumber;
    }

    void setAddress(String city, String addrStr) {
        this.city = city;
        this.addrStr = addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getLocType() {
        return locType;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public boolean hasAddr() {
        return city != null || addrStr != null;
    }

    public String getCity() {
        return city;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
