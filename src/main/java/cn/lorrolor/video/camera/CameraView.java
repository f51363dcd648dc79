/*
 * Turns raw touches on this view into two callbacks: a tap becomes handleFocus at the lift point,
 * and a pinch becomes handleZoom steps. A gesture counts as a pinch from the moment a second
 * finger lands. Each further ZOOM_STEP change in finger spacing fires one step and becomes the new
 * baseline.
 */
package cn.lorrolor.video.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 覆盖在相机预览上的触摸层：单击对焦，双指缩放
 */
public class CameraView extends View {

    /**
     * 双指距离变化超过该值（像素）才算一次缩放
     */
    private static final float ZOOM_STEP = 20f;

    private OnViewTouchListener onViewTouchListener;
    /**
     * -1 means there is no two-finger baseline yet, so MOVE events ignore pinching until
     * POINTER_DOWN sets one.
     */
    private float lastDistance = -1;
    /**
     * Stays set until the next ACTION_DOWN, so lifting fingers after a pinch is never taken as a
     * tap.
     */
    private boolean zooming;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnViewTouchListener(OnViewTouchListener listener) {
        this.onViewTouchListener = listener;
    }

    public void removeOnZoomListener() {
        this.onViewTouchListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onViewTouchListener == null) {
            // Without a listener, touches get the default View handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                zooming = false;
                lastDistance = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    zooming = true;
                    lastDistance = distance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && lastDistance > 0) {
                    float d = distance(event);
                    // Example: a baseline of 100 and a spacing of 125 fire one zoom-in and move
                    // the baseline to 125; a spacing of 110 fires nothing.
                    if (Math.abs(d - lastDistance) >= ZOOM_STEP) {
                        onViewTouchListener.handleZoom(d > lastDistance);
                        lastDistance = d;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!zooming) {
                    onViewTouchListener.handleFocus(event.getX(), event.getY());
                    // Reports the tap as a click so that accessibility and click handling see it.
                    performClick();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture, MOVE and UP, arriving at this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private static float distance(MotionEvent event) {
        // Measures only the first two pointers; any third finger is ignored.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public interface OnViewTouchListener {
        /**
         * 单击对焦
         */
        void handleFocus(float x, float y);

        /**
         * @param zoom true 放大，false 缩小
         */
        void handleZoom(boolean zoom);
    }
}
