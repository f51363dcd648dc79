/*
 * A RecyclerView that leaves mostly horizontal gestures to its children and reapplies a requested
 * scroll position after a layout in which its bottom edge moves. Each constructor registers the
 * view as its own layout-change listener. scrollToPosition records the target and may skip the
 * real scroll. onLayoutChange then replays the recorded target when the bottom changes.
 */
package cn.lorrolor.uiview.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * recyclerview  移动至指定位置</br>
 *
 */

public class XNRecyclerView extends RecyclerView implements View.OnLayoutChangeListener {

    /**
     * Total absolute finger travel on each axis since ACTION_DOWN, plus the last touch point.
     */
    private float xLast, yLast, xDistance, yDistance;

    /**
     * The pending scroll target, and whether the latest layout kept the same bottom edge.
     */
    private boolean isScrollToPosition;
    private int position;
    private boolean islLayoutChange;

    public XNRecyclerView(Context context) {
        super(context);
        onCreate();
        onCreate();
    }

    public XNRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public XNRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        addOnLayoutChangeListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isIntercept = false;
        switch (ev.getAction()) {
            // DOWN falls through into MOVE. There the deltas are zero, so 0 > 0 is false and
            // control falls on to default, which gives super its DOWN event.
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();
                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;
                // mostly horizontal gestures are left to the children
                if (xDistance > yDistance) {
                    return false;
                }
            // Mostly vertical MOVE events and every other action reach super's intercept logic.
            default:
                isIntercept = super.onInterceptTouchEvent(ev);
        }
        return isIntercept;
    }

    @Override
    public void scrollToPosition(int position) {
        this.position = position;
        this.isScrollToPosition = true;
        // The layout manager must be a LinearLayoutManager, or this cast fails.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

        // For example, with last visible item 20, a request for 20 while islLayoutChange is false
        // skips the scroll. The target stays pending, so a later layout with a moved bottom
        // replays it.
        if (islLayoutChange || position != layoutManager.findLastVisibleItemPosition() ) {
            super.scrollToPosition(position);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (oldBottom == bottom) {
            this.islLayoutChange = true;
        } else {
            scrollToPendingPosition();
            this.islLayoutChange = false;
        }
    }

    private void scrollToPendingPosition() {
        if (isScrollToPosition) {
            scrollToPosition(position);
            // The flag is cleared only after the call, because scrollToPosition sets it to true
            // again.
            isScrollToPosition = false;
        }
    }
}
