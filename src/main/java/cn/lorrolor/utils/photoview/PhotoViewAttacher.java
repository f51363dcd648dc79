/*
 * Adds pinch zoom, double-tap zoom and dragging to an ImageView by drawing it through a matrix.
 * baseMatrix fits the drawable centred in the padded view, suppMatrix holds the user's zoom and
 * pan, and applyMatrix clamps suppMatrix through checkBounds, then sets the product of the two as
 * the image matrix. Touches feed a ScaleGestureDetector and a GestureDetector, with pinch scale
 * held between MIN_SCALE and MAX_SCALE relative to the fitted size. update has to run again
 * whenever the drawable or the view size changes, which PhotoView's setters and onLayoutChange do.
 */
package cn.lorrolor.utils.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * 给 ImageView 加上缩放与拖动：双指缩放、双击在原始大小和放大之间切换、放大后拖动；
 * 单击回调 OnPhotoTapListener，长按交给控件自己的 OnLongClickListener
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    static final float MIN_SCALE = 1.0f;
    static final float MID_SCALE = 2.5f;
    static final float MAX_SCALE = 4.0f;
    private static final long ZOOM_DURATION = 200;

    private final ImageView imageView;
    /**
     * 图片适应控件（居中完整显示）的矩阵
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * 用户缩放/拖动
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getScale();
                // Scaling happens only when it does not push further out of range: at MAX_SCALE or
                // above only shrinking passes, at MIN_SCALE or below only growing. The factor is
                // then clamped so the result stays in range; at scale 3.5 a factor of 1.5 becomes
                // 4.0/3.5, about 1.14, stopping exactly at 4.0.
                if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE || factor > 1f)) {
                    factor = Math.max(MIN_SCALE / scale, Math.min(factor, MAX_SCALE / scale));
                    suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    applyMatrix();
                }
                return true;
            }
        });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // The distances are old position minus new, so negating them moves the picture
                // along with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // 已经拖到边上时让父控件（如 ViewPager）接手
                RectF rect = getDisplayRect();
                ViewParent parent = PhotoViewAttacher.this.imageView.getParent();
                if (parent != null && rect != null) {
                    // Dragging right (distanceX < 0) with the left edge already at the view's
                    // left, or dragging left with the right edge at the view's right, lets the
                    // parent intercept so that it can take the gesture; the 1 px slack absorbs
                    // rounding.
                    boolean atEdge = (distanceX < 0 && rect.left >= -1) || (distanceX > 0 && rect.right <= PhotoViewAttacher.this.imageView.getWidth() + 1);
                    parent.requestDisallowInterceptTouchEvent(!atEdge);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below MID_SCALE, with 0.01 of slack for float drift, a double tap zooms to 2.5
                // around the tap point; otherwise it goes back to 1.
                float target = getScale() < MID_SCALE - 0.01f ? MID_SCALE : MIN_SCALE;
                animateScale(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener != null) {
                    RectF rect = getDisplayRect();
                    float x = 0;
                    float y = 0;
                    if (rect != null && rect.width() > 0 && rect.height() > 0) {
                        // The tap position as a fraction of the displayed picture: for a picture
                        // shown from x 100 to 500, a tap at 300 gives 0.5. Outside the picture the
                        // values fall below 0 or above 1, and with no measurable picture both stay
                        // 0.
                        x = (e.getX() - rect.left) / rect.width();
                        y = (e.getY() - rect.top) / rect.height();
                    }
                    photoTapListener.onPhotoTap(PhotoViewAttacher.this.imageView, x, y);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Forwards a long press to the view's own OnLongClickListener through
                // performLongClick.
                PhotoViewAttacher.this.imageView.performLongClick();
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * 当前相对适应大小的缩放倍数
     */
    public float getScale() {
        suppMatrix.getValues(values);
        // Length of suppMatrix's first column, which is its x scale factor; baseMatrix is not
        // included, so 1 means the fitted size.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /**
     * 图片换了（setImageDrawable 等）后重新适应控件
     */
    public void update() {
        updateBaseMatrix();
        // Resetting suppMatrix drops the user's zoom and pan, so a new image or a new view size
        // always starts fitted.
        suppMatrix.reset();
        applyMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a drawable the events are not handled here and go on to the view's own handling.
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // On touch down a zoomed picture stops the parent from intercepting, so drags pan the
            // image; at fitted size the parent may take the gesture, and onScroll revises this
            // once an edge is reached.
            v.getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE + 0.01f);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        // Both detectors see every event; the gesture detector's call stands first in the
        // expression so short-circuiting never skips it.
        handled = gestureDetector.onTouchEvent(event) || handled;
        // Lifting a finger while below MIN_SCALE animates back to the fitted size around the
        // view's centre.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && getScale() < MIN_SCALE) {
            animateScale(MIN_SCALE, v.getWidth() / 2f, v.getHeight() / 2f);
        }
        return handled;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height fits the picture again; a pure move keeps the user's
        // zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        // Maps the drawable's own bounds through the base matrix and then the user matrix; the
        // returned rect is a shared field that the next call overwrites.
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        // The available area excludes padding; with no drawable, no intrinsic size or a view not
        // yet laid out, baseMatrix stays the identity.
        int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int vh = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, vw, vh);
        // CENTER keeps the aspect ratio: a 2000x1000 picture in a 1000x1000 area is scaled by 0.5
        // to 1000x500 and moved 250 down.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }

    /**
     * 限制拖动范围：图片比控件小时居中，大时不露出边外空白
     */
    private void checkBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        int vw = imageView.getWidth();
        int vh = imageView.getHeight();
        // Each axis is handled the same way: a picture no larger than the view is centred, and a
        // larger one is shifted so no gap shows at either edge. Example: width 800 in a 1000-wide
        // view with its left at 50 gives dx = 100 - 50 = 50, which centres it.
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        // Clamping changes suppMatrix before the product is built, so every gesture step and every
        // animation frame is drawn within bounds.
        checkBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    private void animateScale(final float target, final float focusX, final float focusY) {
        final float start = getScale();
        final long startTime = System.currentTimeMillis();
        Runnable step = new Runnable() {
            @Override
            public void run() {
                // t runs from 0 to 1 over ZOOM_DURATION ms and the wanted scale is interpolated
                // linearly; going from 1 to 2.5, the target halfway through is 1.75.
                float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
                float scale = start + (target - start) * t;
                // Dividing by the current scale turns the absolute target into the relative factor
                // postScale needs, and this also takes into account anything applyMatrix changed
                // in the previous step.
                float factor = scale / getScale();
                suppMatrix.postScale(factor, factor, focusX, focusY);
                applyMatrix();
                if (t < 1f) {
                    // The next step goes through SDK16.postOnAnimation on API 16 and later, and
                    // otherwise is reposted after 16 ms; steps stop once t reaches 1.
                    if (Build.VERSION.SDK_INT >= 16) {
                        SDK16.postOnAnimation(imageView, this);
                    } else {
                        imageView.postDelayed(this, 16);
                    }
                }
            }
        };
        // The first step runs at once on the calling thread, so the zoom begins without waiting
        // for a post.
        step.run();
    }

    public interface OnPhotoTapListener {
        /**
         * @param x 点击位置在图片宽度上的比例（0~1，图片外为负或大于1）
         * @param y 点击位置在图片高度上的比例
         */
        void onPhotoTap(View view, float x, float y);
    }
}
