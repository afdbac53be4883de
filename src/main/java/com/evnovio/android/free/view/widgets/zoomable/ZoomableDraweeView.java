/*
 * Shows a Fresco picture fitted to the view and adds a zoom and pan matrix that onDraw applies on
 * top of the normal drawing. A ScaleGestureDetector multiplies the matrix scale, clamped to 1x–4x
 * around the pinch point, and a GestureDetector pans it while zoomed or resets it on double tap.
 * After each scale or pan, limitTranslation clamps the offset so the zoomed content still covers
 * the view. onTouchEvent feeds every event to both detectors and keeps the parent from taking the
 * gesture while the picture is zoomed or several fingers are down.
 */
package com.evnovio.android.free.view.widgets.zoomable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * A Fresco picture view that fits the picture in the view and lets the user zoom it with two
 * fingers (up to 4x), drag it while zoomed, and go back to the fitted picture with a double tap.
 * While zoomed, the parent (e.g. a ViewPager) does not get the drags.
 */
public class ZoomableDraweeView extends SimpleDraweeView {

    /**
     * Largest zoom relative to the fitted picture, which is scale 1.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * Identity means the fitted picture unchanged; only uniform scale and translation are ever
     * applied, so MSCALE_X is the zoom.
     */
    private final Matrix transform = new Matrix();
    /**
     * Scratch buffer reused by getScale and limitTranslation to avoid allocating on each touch
     * event.
     */
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // FIT_CENTER makes scale 1 show the whole picture.
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Bounds the step so the new scale stays in [1, 4]. Example: at scale 3 a pinch
                // factor of 2 is cut to 4/3, reaching 4; at scale 1.5 a factor of 0.5 is raised to
                // 2/3, reaching 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                limitTranslation();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > 1f) {
                    // Scroll distances are the previous position minus the current one, so they
                    // are negated to move the picture with the finger.
                    transform.postTranslate(-distanceX, -distanceY);
                    limitTranslation();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Back to the identity matrix, the fitted picture.
                transform.reset();
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // Recomputed on every event, so once zoom returns to 1x and one finger remains, the
            // parent can take drags again, e.g. to page.
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
        }
        super.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the zoom matrix from affecting anything drawn after this view.
        int saveCount = canvas.save();
        canvas.concat(transform);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private float getScale() {
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the zoomed view covering its bounds, so no gap opens at an edge.
     */
    private void limitTranslation() {
        transform.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        // The offset must lie between view size minus zoomed size and 0. Example: width 1000 at
        // scale 2 allows X offsets from -1000 to 0; at scale 1 both bounds are 0, so no pan
        // remains.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0f, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0f, values[Matrix.MTRANS_Y]));
        transform.setValues(values);
        invalidate();
    }
}
