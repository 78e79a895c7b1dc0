/*
 * Holds one place: city name and code, address, name, coordinates and a list of strings. Every
 * setter returns the same instance, so the location and search code build one in a single chained
 * expression. parseJson builds one from JSON through the inherited two-argument parseJson and
 * casts the result.
 */
package com.meizu.health.main.map;

import com.meizu.health.main.bizzbean.HBaseEntity;

import java.util.List;

public class HLocation extends HBaseEntity {
    protected String cityname;
    protected String address;
    protected String citycode;
    /**
     * Latitude and longitude stay 0 unless set, and search results without a position are also
     * stored as 0, 0.
     */
    protected double latitude;
    protected double longitude;
    protected String name;
    protected List<String> pois;

    public HLocation() {
    }

    public HLocation setCityname(String cityname) {
        this.cityname = cityname;
        return this;
    }

    public HLocation setCitycode(String citycode) {
        this.citycode = citycode;
        return this;
    }

    public HLocation setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public HLocation setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public HLocation setAddress(String address) {
        this.address = address;
        return this;
    }

    public HLocation setPois(List<String> pois) {
        this.pois = pois;
        return this;
    }

    public List<String> getPois() {
        return this.pois;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getCityname() {
        return this.cityname;
    }

    public String getAddress() {
        return this.address;
    }

    public HLocation setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The cast throws ClassCastException if the inherited call returns some other type.
     */
    public static HLocation parseJson(String json) {
        return (HLocation) HLocation.parseJson(json, HLocation.class);
    }

}
