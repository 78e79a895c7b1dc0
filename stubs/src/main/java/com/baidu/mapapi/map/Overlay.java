package com.baidu.mapapi.map;

import android.graphics.Canvas;

/** Stand-in for the Baidu map SDK's Overlay (stubs/): something drawn on the map, kept by BaiduMap until removed. */
public abstract class Overlay {
    BaiduMap map;
    final int zIndex;

    Overlay(int zIndex) {
        this.zIndex = zIndex;
    }

    public int getZIndex() {
        return zIndex;
    }

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }

    abstract void draw(Canvas canvas, MapView.Projection projection);
}
