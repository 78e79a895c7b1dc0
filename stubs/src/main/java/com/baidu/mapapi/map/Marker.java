package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's Marker (stubs/): an image at a point, its bottom centre on the point. */
public class Marker extends Overlay {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final boolean draggable;

    Marker(LatLng position, BitmapDescriptor icon, int zIndex, boolean draggable) {
        super(zIndex);
        this.position = position;
        this.icon = icon;
        this.draggable = draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Only stored; this stub offers no way to drag the marker, as the SDK's Marker does.
     */
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    void draw(Canvas canvas, MapView.Projection projection) {
        Bitmap b = icon == null ? null : icon.getBitmap();
        if (b != null && position != null) {
            PointF p = projection.toScreen(position);
            canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight(), null);
        }
    }
}
