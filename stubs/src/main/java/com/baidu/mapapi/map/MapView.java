package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's MapView (stubs/). No map tiles: it draws its BaiduMap's overlays and the user's
 * position on a plain background, projected around the camera centre at the camera's zoom level, and passes touches
 * to the map's touch listener.
 */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private boolean zoomControls = true;
    private boolean loaded;
    private boolean destroyed;
    private BaiduMap.OnMapLoadedCallback loadedCallback;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Only stored; this stub draws no zoom buttons, while the SDK's MapView shows or hides them.
     */
    public void showZoomControls(boolean show) {
        zoomControls = show;
    }

    public boolean isZoomControlsShown() {
        return zoomControls;
    }

    /**
     * Empty in this stub; the SDK's MapView resumes its map rendering here.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub; the SDK's MapView pauses its map rendering here.
     */
    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        synchronized (this) {
            if (loaded || getWidth() == 0) {
                return;
            }
            loaded = true;
        }
        fireLoaded();
    }

    void setLoadedCallback(BaiduMap.OnMapLoadedCallback callback) {
        boolean now;
        synchronized (this) {
            loadedCallback = callback;
            now = loaded;
        }
        if (now) {
            fireLoaded();
        }
    }

    private void fireLoaded() {
        post(new Runnable() {
            @Override
            public void run() {
                BaiduMap.OnMapLoadedCallback cb;
                synchronized (MapView.this) {
                    cb = loadedCallback;
                    loadedCallback = null;
                }
                if (cb != null && !destroyed) {
                    cb.onMapLoaded();
                }
            }
        });
    }

    /**
     * Touches only reach the map's touch listener; unlike the SDK's MapView, no drag or pinch
     * moves or zooms the camera.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        BaiduMap.OnMapTouchListener l = map.touchListener();
        if (l != null) {
            l.onTouch(event);
        }
        return true;
    }

    Bitmap drawToBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xee, 0xec, 0xe6));
        Object[] state = map.drawState();
        List<Overlay> overlays = new ArrayList<>((List<Overlay>) state[0]);
        Projection projection = new Projection((MapStatus) state[1], getWidth(), getHeight());
        Collections.sort(overlays, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return a.zIndex - b.zIndex;
            }
        });
        for (Overlay o : overlays) {
            o.draw(canvas, projection);
        }
        // A fixed blue dot: the configuration's custom marker and the data's direction, which the
        // SDK draws, are ignored here.
        MyLocationData me = (MyLocationData) state[2];
        if (me != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(0x2b, 0x7c, 0xe9));
            PointF p = projection.toScreen(new LatLng(me.latitude, me.longitude));
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
    }

    /** Degrees to view pixels around the camera centre (256-pixel world at zoom 0). */
    static final class Projection {
        private final LatLng centre;
        private final double pxPerDegLng;
        private final double pxPerDegLat;
        private final int width;
        private final int height;

        Projection(MapStatus status, int width, int height) {
            centre = status.target;
            pxPerDegLng = 256 * Math.pow(2, status.zoom) / 360.0;
            pxPerDegLat = pxPerDegLng / Math.max(0.01, Math.cos(Math.toRadians(centre.latitude)));
            this.width = width;
            this.height = height;
        }

        PointF toScreen(LatLng p) {
            return new PointF((float) (width / 2.0 + (p.longitude - centre.longitude) * pxPerDegLng),
                    (float) (height / 2.0 - (p.latitude - centre.latitude) * pxPerDegLat));
        }
    }
}
