/*
 * Wraps a content view in a draggable frame placed at the top end of the activity's
 * android.R.id.content, so it floats over the page without a system overlay window.
 * initFloatWindow builds the frame hidden. showFloatWindow attaches it on the first show and
 * brings it to the front, and destroy detaches it and drops it. Showing does nothing unless init
 * has run and the context is an Activity.
 */
package cn.lorrolor.chatvideo;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 视频聊天时浮在界面上的本地画面小窗：放在 Activity 的内容层之上，可拖动，点击仍交给内容
 */
public class FloatingWindow {

    private final Context context;
    private DragFrame frame;

    public FloatingWindow(Context context) {
        this.context = context;
    }

    /**
     * @param content  小窗里显示的内容（不能已有父布局）
     * @param widthPx  小窗宽
     * @param heightPx 小窗高
     */
    public void initFloatWindow(View content, int widthPx, int heightPx) {
        // Re-initialising detaches the old frame first, so two frames never stack up.
        destroy();
        frame = new DragFrame(context);
        // addView throws if the content already has a parent, which is why it must not have one.
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.TOP | Gravity.END);
        // Example: widthPx 240 gives a margin of 30, so the frame sits 30px from the end edge and
        // 60px from the top.
        int margin = widthPx / 8;
        params.setMargins(margin, margin * 2, margin, margin);
        frame.setLayoutParams(params);
        // The frame starts hidden and unattached until showFloatWindow.
        frame.setVisibility(View.GONE);
    }

    public void showFloatWindow() {
        if (frame == null || !(context instanceof Activity)) {
            return;
        }
        // The frame is attached only once; later shows just make it visible again.
        if (frame.getParent() == null) {
            ViewGroup root = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            root.addView(frame);
        }
        frame.setVisibility(View.VISIBLE);
        frame.bringToFront();
    }

    public void destroy() {
        if (frame != null) {
            ViewGroup parent = (ViewGroup) frame.getParent();
            if (parent != null) {
                parent.removeView(frame);
            }
            // Emptying the frame releases the content, so it can be given to a new frame later.
            frame.removeAllViews();
            frame = null;
        }
    }

    /**
     * 拖动超过 touch slop 时移动自身（translation，限制在父布局内），否则把触摸交给内容
     */
    private static class DragFrame extends FrameLayout {
        private final int touchSlop;
        private float downX;
        private float downY;
        private float startTx;
        private float startTy;
        private boolean dragging;

        DragFrame(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Down resets the gesture state. A move beyond touch slop makes this frame claim the
            // gesture from its children, so taps within the slop still reach the content.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    // The starting translation is saved so that drag offsets add to wherever the
                    // frame already sits.
                    startTx = getTranslationX();
                    startTy = getTranslationY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Raw screen coordinates are used because the frame moves under the finger;
                    // local coordinates would shift along with the translation.
                    if (Math.abs(ev.getRawX() - downX) > touchSlop || Math.abs(ev.getRawY() - downY) > touchSlop) {
                        dragging = true;
                    }
                    break;
                default:
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                // Down arrives here only when no child took it; returning true keeps the rest of
                // the gesture coming here.
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    startTx = getTranslationX();
                    startTy = getTranslationY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Example: start translation 0 and a finger moving from x 500 to 420 gives tx
                    // = -80 before clamping.
                    moveTo(startTx + ev.getRawX() - downX, startTy + ev.getRawY() - downY);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }

        private void moveTo(float tx, float ty) {
            View parent = (View) getParent();
            if (parent != null) {
                // 不拖出父布局
                tx = Math.max(-getLeft(), Math.min(tx, parent.getWidth() - getRight()));
                ty = Math.max(-getTop(), Math.min(ty, parent.getHeight() - getBottom()));
            }
            setTranslationX(tx);
            setTranslationY(ty);
        }
    }
}
