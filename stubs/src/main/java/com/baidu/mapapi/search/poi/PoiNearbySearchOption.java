package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu search SDK's PoiNearbySearchOption (stubs/). */
public class PoiNearbySearchOption {
    String keyword;
    PoiSortType sortType = PoiSortType.comprehensive;
    LatLng location;
    int radius;
    /**
     * As in the city option, there is no pageCapacity setter, so every page holds at most ten
     * places.
     */
    int pageNum;

    public PoiNearbySearchOption keyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public PoiNearbySearchOption sortType(PoiSortType sortType) {
        this.sortType = sortType;
        return this;
    }

    public PoiNearbySearchOption location(LatLng location) {
        this.location = location;
        return this;
    }

    public PoiNearbySearchOption radius(int radius) {
        this.radius = radius;
        return this;
    }

    public PoiNearbySearchOption pageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }
}
