/*
 * Keeps its own scale and a zoom matrix and drives both from two detectors fed by onTouchEvent:
 * the scale detector handles pinches, and the gesture detector handles taps, long presses and
 * drags. applyZoom() switches the view to MATRIX scaling the first time the picture grows past 1x,
 * and resetZoom() returns it to FIT_CENTER, so a scale of 1 means the plain fitted picture.
 */
package com.meizu.health.widget.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture of the gallery: pinch to zoom (1x to 4x), drag when zoomed, double tap to reset; a long press and a
 * single tap go to the listener with the picture's URL.
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    public interface OnImageZoomListener {
        void onLongPress(String url);

        void onSingleClick(String url);
    }

    private String imageurl;
    private OnImageZoomListener zoomListener;
    private final Matrix zoomMatrix = new Matrix();
    /**
     * The total zoom over the fitted picture, kept between 1 and MAX_SCALE; the matrix's scale
     * follows it.
     */
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new total is clamped before the step is applied, e.g. at 3.5x a pinch factor
                // of 1.5 asks for 5.25, is held to 4, and the matrix is scaled by only 4 / 3.5 ≈
                // 1.14.
                float next = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = next / scale;
                scale = next;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets the detector see the rest of the gesture and
                // report taps and scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (zoomListener != null) {
                    zoomListener.onSingleClick(imageurl);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (zoomListener != null) {
                    zoomListener.onLongPress(imageurl);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging only moves a zoomed picture; at 1x, false leaves the drag for the
                // parent, such as a pager.
                if (scale > 1f) {
                    zoomMatrix.postTranslate(-dx, -dy);
                    applyZoom();
                    return true;
                }
                return false;
            }
        });
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageZoomListener(OnImageZoomListener listener) {
        this.zoomListener = listener;
    }

    /** Back to the picture's own fit. */
    private void resetZoom() {
        scale = 1f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    private void applyZoom() {
        // Pinching back down to 1x lands here and drops any leftover translation.
        if (scale <= 1f) {
            resetZoom();
            return;
        }
        if (getScaleType() != ScaleType.MATRIX) {
            // On the first zoom the fitted image matrix is put before the zoom, so the picture
            // grows from where FIT_CENTER drew it instead of jumping to the bitmap's raw size at
            // the top left.
            Matrix fit = new Matrix(getImageMatrix());
            fit.postConcat(zoomMatrix);
            zoomMatrix.set(fit);
            setScaleType(ScaleType.MATRIX);
        }
        setImageMatrix(zoomMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        // The gesture detector is not fed during a pinch, so two fingers are not also read as a
        // drag or tap.
        if (!scaleDetector.isInProgress()) {
            handled |= gestureDetector.onTouchEvent(event);
        }
        // while zoomed, the pager must not take the drag
        if (scale > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Unhandled events fall through to ImageView's own handling.
        return handled || super.onTouchEvent(event);
    }
}
