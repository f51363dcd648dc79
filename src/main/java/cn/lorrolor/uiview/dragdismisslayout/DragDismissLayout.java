/*
 * Turns a mostly downward single-finger drag on the first child, usually a PhotoView, into a
 * dismiss gesture. onInterceptTouchEvent decides when the drag starts, and onTouchEvent moves and
 * scales the child through dragTo. On release, restore animates the child back, or dismiss
 * animates it toward the rectangle from setTargetData and then finishes the hosting Activity.
 * downX and downY are shared by both touch hooks, and the background drawable's alpha follows the
 * drag.
 */
package cn.lorrolor.uiview.dragdismisslayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import cn.lorrolor.utils.photoview.PhotoView;

/**
 * 看大图时向下拖动关闭：拖动中图片跟手缩小、背景变淡；松手时拖过四分之一高度就缩回到
 * 点开前缩略图的位置（setTargetData）并关闭，否则弹回原位
 */
public class DragDismissLayout extends FrameLayout {

    /**
     * Length in milliseconds of both the restore and the dismiss animation.
     */
    private static final long ANIM_DURATION = 250;

    /**
     * Minimum downward travel in pixels before a move counts as a drag.
     */
    private final int touchSlop;
    private int targetX;
    private int targetY;
    private int targetWidth;
    private int targetHeight;
    /**
     * Screen coordinates of the latest ACTION_DOWN. Both touch hooks set them, because the down
     * reaches onTouchEvent only when no child takes it.
     */
    private float downX;
    private float downY;
    /**
     * Becomes true once onInterceptTouchEvent claims the gesture; it is reset on each down and on
     * each release.
     */
    private boolean dragging;

    public DragDismissLayout(Context context) {
        this(context, null);
    }

    public DragDismissLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragDismissLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 点开前缩略图在屏幕上的位置和大小；宽或高为0时关闭动画改为原地淡出
     */
    public void setTargetData(int x, int y, int width, int height) {
        this.targetX = x;
        this.targetY = y;
        this.targetWidth = width;
        this.targetHeight = height;
    }

    /**
     * Only the first child is moved; any further children are ignored.
     */
    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        // Gestures with more than one pointer, such as pinch zoom, are always left to the child.
        if (content == null || ev.getPointerCount() > 1) {
            return false;
        }
        // Scales up to 1.01 count as not zoomed, so the dismiss drag can still start.
        if (content instanceof PhotoView && ((PhotoView) content).getScale() > 1.01f) {
            // 放大后的拖动属于看图
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - downY;
                float dx = ev.getRawX() - downX;
                // The move must go downward past the slop and be at least twice the sideways
                // travel. With a slop below 30, dy 30 and dx 10 passes, but dy 30 and dx 20 does
                // not.
                if (dy > touchSlop && dy > Math.abs(dx) * 2) {
                    dragging = true;
                    if (getParent() != null) {
                        // Stops ancestor views from intercepting the rest of this gesture once the
                        // drag is claimed.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
        // Returning true makes the framework send ACTION_CANCEL to the child and route the later
        // events to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // Consuming a down that no child handled is needed to receive the moves that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the down point, so the content follows the finger.
                dragTo(content, ev.getRawX() - downX, ev.getRawY() - downY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a real lift past a quarter of the height dismisses; with a height of 1600,
                // translationY must exceed 400. A cancel always springs back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && content.getTranslationY() > getHeight() / 4f) {
                    dismiss(content);
                } else {
                    restore(content);
                }
                return true;
            default:
                return true;
        }
    }

    private void dragTo(View content, float dx, float dy) {
        // Progress is the downward distance as a fraction of the height, clamped to 0..1. For
        // example, dy 400 of 1600 gives 0.25, a scale of 0.875 and a background alpha of 0.75;
        // upward drags give 0.
        float progress = getHeight() > 0 ? Math.max(0f, Math.min(1f, dy / getHeight())) : 0f;
        float scale = 1f - progress * 0.5f;
        content.setTranslationX(dx);
        // The content may move freely sideways but never above its resting position.
        content.setTranslationY(Math.max(0f, dy));
        content.setScaleX(scale);
        content.setScaleY(scale);
        setBackgroundAlpha(1f - progress);
    }

    private void restore(final View content) {
        final float tx = content.getTranslationX();
        final float ty = content.getTranslationY();
        final float s = content.getScaleX();
        // f runs from 1 to 0, so each property moves from its captured value back to rest.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                content.setTranslationX(tx * f);
                content.setTranslationY(ty * f);
                float scale = 1f - (1f - s) * f;
                content.setScaleX(scale);
                content.setScaleY(scale);
                // dragTo made 1 - s equal half the progress, so (1 - s) * 2 is the progress. The
                // alpha therefore starts where the drag left it (0.75 for s 0.875) and reaches 1.
                setBackgroundAlpha(1f - f * (1f - s) * 2);
            }
        });
        animator.start();
    }

    private void dismiss(final View content) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        final float startTx = content.getTranslationX();
        final float startTy = content.getTranslationY();
        final float startScale = content.getScaleX();
        // Flying to the thumbnail needs positive target and content sizes; otherwise the content
        // stays in place and fades out instead.
        final boolean hasTarget = targetWidth > 0 && targetHeight > 0 && content.getWidth() > 0 && content.getHeight() > 0;
        // 缩略图中心相对本控件中心的位移，以及缩到缩略图大小的比例
        final float endTx = hasTarget ? targetX + targetWidth / 2f - location[0] - getWidth() / 2f : startTx;
        // Example: target y 300 and height 200, with this layout at y 0 and height 1600, gives 300
        // + 100 - 0 - 800 = -400, a move 400 px up.
        final float endTy = hasTarget ? targetY + targetHeight / 2f - location[1] - getHeight() / 2f : startTy;
        // The smaller ratio keeps the content inside the thumbnail: 1080x1600 content and a
        // 200x200 target give min(0.185, 0.125) = 0.125.
        final float endScale = hasTarget ? Math.min((float) targetWidth / content.getWidth(), (float) targetHeight / content.getHeight()) : startScale;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                content.setTranslationX(startTx + (endTx - startTx) * f);
                content.setTranslationY(startTy + (endTy - startTy) * f);
                float scale = startScale + (endScale - startScale) * f;
                content.setScaleX(scale);
                content.setScaleY(scale);
                if (!hasTarget) {
                    content.setAlpha(1f - f);
                }
                // The background starts at half opacity and reaches 0 at the end.
                setBackgroundAlpha((1f - f) * 0.5f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The Activity is finished only when this view's context is an Activity. Passing
                // 0, 0 to overridePendingTransition drops the window transition, since the content
                // has already animated away.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                    activity.overridePendingTransition(0, 0);
                }
            }
        });
        animator.start();
    }

    private void setBackgroundAlpha(float alpha) {
        Drawable background = getBackground();
        if (background != null) {
            // mutate() keeps the alpha change from reaching other users of the same drawable
            // state; the alpha is clamped to 0..1 and then scaled to 0..255.
            background.mutate().setAlpha((int) (255 * Math.max(0f, Math.min(1f, alpha))));
        }
    }
}
