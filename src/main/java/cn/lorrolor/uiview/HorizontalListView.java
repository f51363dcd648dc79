/*
 * Horizontally scrolling AdapterView that keeps only the children overlapping its width. All
 * scrolling sets a target offset, nextX: drags change it directly and flings change it through a
 * Scroller. Each layout pass takes dx from currentX to nextX, removes children that would leave
 * the view, adds adapter views on the right and left, lays the row out from displayOffset, and
 * then commits nextX as currentX. While a fling runs, each pass posts another layout request.
 * Removed views wait in a queue and go back to the adapter as convertView.
 */
package cn.lorrolor.uiview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 横向滚动的列表（相册快捷选择条）：按需创建可见条目并回收移出的条目，支持拖动、惯性滑动和条目点击
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * 第一个可见条目之前的位置，最后一个可见条目之后的位置
     */
    private int leftViewIndex = -1;
    /**
     * Example: with positions 3 to 6 on screen, leftViewIndex is 2 and rightViewIndex is 7; with
     * no children they are -1 and 0.
     */
    private int rightViewIndex = 0;
    /**
     * 当前滚动位置与下一次布局要到达的位置
     */
    private int currentX;
    private int nextX;
    /**
     * Stays unbounded until the last item has been added, so until then only the left end at 0
     * limits scrolling.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * 第一个可见条目左边缘相对本控件的偏移
     */
    private int displayOffset;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * poll returns null on an empty queue, so the adapter then has to create a new view.
     */
    private final Queue<View> recycled = new LinkedList<>();
    /**
     * Set by the adapter observer and cleared by the next layout, which rebuilds every child while
     * keeping the scroll offset.
     */
    private boolean dataChanged;
    /**
     * 本次触摸已在横向拖动
     */
    private boolean dragging;

    /**
     * onChanged only flags the change so the rebuild happens inside onLayout; onInvalidated drops
     * all children and scroll state at once.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    /**
     * Posted from onLayout while the Scroller is still moving, so the next pass reads its new
     * position.
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling. Returning true makes dispatchTouchEvent claim the
                // ACTION_DOWN, which keeps the rest of the gesture coming to this view.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging the finger 20 px
                // left adds 20 and the content moves left. Setting dragging lets
                // onInterceptTouchEvent take the rest of the gesture away from the children.
                dragging = true;
                synchronized (HorizontalListView.this) {
                    nextX += (int) distanceX;
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                synchronized (HorizontalListView.this) {
                    // The velocity is negated to match the offset's direction, and the fling is
                    // bounded to 0..maxX. While maxX is still Integer.MAX_VALUE, only the left end
                    // bounds it.
                    scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                }
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect rect = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) e.getX(), (int) e.getY())) {
                        // Child index i is adapter position leftViewIndex + 1 + i. Example: with
                        // leftViewIndex 2, the third child (i = 2) is position 5.
                        int position = leftViewIndex + 1 + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
        reset();
    }

    /**
     * Returns to the start with no children, offset 0 and an unknown end. The current children are
     * removed without going into the recycle queue.
     */
    private synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        if (scroller != null) {
            scroller.forceFinished(true);
        }
        removeAllViewsInLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Only the current adapter's changes reach the observer. The recycle queue is emptied
        // because its views came from the previous adapter.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        recycled.clear();
        reset();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // dragging is cleared on each new touch. Every event reaches the gesture detector before
        // normal dispatch, so scrolling works even over a child that handles touches, and the
        // event counts as handled if either one handles it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
        }
        boolean handled = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 横向拖动时由列表处理，条目不再收到这次触摸
        return dragging;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // When the height is not exact, the first item is measured to size the list: its height
        // plus vertical padding, capped by an AT_MOST limit. Example: a 120 px item with 8 px
        // padding at top and bottom under AT_MOST 100 gives 100. The measured view goes into the
        // recycle queue for the first layout.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            View child = obtainView(0);
            measureItem(child, MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec));
            recycled.offer(child);
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // Every child is recycled and the indexes are reset, but nextX keeps the old offset
            // while currentX becomes 0. The pass then fills from position 0 and shifts the row
            // left by that offset. Example: with an old offset of 300 and a width of 500, items
            // are added until their right edge passes 800 and are placed starting at -300.
            int oldX = currentX;
            for (int i = 0; i < getChildCount(); i++) {
                recycled.offer(getChildAt(i));
            }
            removeAllViewsInLayout();
            leftViewIndex = -1;
            rightViewIndex = 0;
            displayOffset = 0;
            currentX = 0;
            maxX = Integer.MAX_VALUE;
            nextX = oldX;
            dataChanged = false;
        }
        // While a fling runs, computeScrollOffset returns true and getCurrX gives its current
        // position.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // Clamping to either end also stops a fling there.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        // dx is how far the children move this pass. Example: going from currentX 100 to nextX 130
        // gives dx -30, so the children move 30 px left.
        int dx = currentX - nextX;
        // Removing first frees views that fillList can reuse. Both steps compare the children's
        // current edges shifted by dx, because positionItems moves the children only afterwards.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        currentX = nextX;
        if (!scroller.isFinished()) {
            // Each pass of a fling schedules the next one until the Scroller finishes.
            post(layoutRunnable);
        }
    }

    private void fillList(int dx) {
        // Uses the last child's right edge and the first child's left edge, or 0 for each when
        // there are no children.
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);
        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // Appends while the shifted right edge is still inside the width. Example: with a width of
        // 500, a last right edge of 480 and dx -30, the edge is at 450, so another item is added.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = obtainView(rightViewIndex);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // Once the last item is added, currentX plus its unshifted right edge is the full
            // content width. Example: currentX 200, right edge 700 and width 500 give maxX 400.
            // Content narrower than the view gives 0.
            if (rightViewIndex == adapter.getCount() - 1) {
                // 最后一个条目出现时确定最大滚动距离
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Prepends while the shifted left edge is still past 0 and earlier positions remain.
        // displayOffset drops by each added width, so the row starts at the new first child.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = obtainView(leftViewIndex);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose shifted right edge is at or left of 0 is recycled. displayOffset grows by
        // its width, so the next child keeps its place.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            recycled.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children whose shifted left edge reaches the width are recycled from the end; this does
        // not change displayOffset, which only tracks the left side.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycled.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // displayOffset is the first child's left edge before the shift. Adding dx moves the
            // row, and the children are then placed side by side at their measured widths.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, getPaddingTop(), left + width, getPaddingTop() + child.getMeasuredHeight());
                left += width;
            }
        }
    }

    private View obtainView(int position) {
        // The adapter receives null as convertView when the recycle queue is empty.
        return adapter.getView(position, recycled.poll(), this);
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        // A view without params gets wrap-content width and match-parent height.
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // Passing true as the last argument keeps this add from requesting another layout while
        // onLayout is running; index -1 appends and 0 prepends.
        addViewInLayout(child, viewPos, params, true);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before the first layout getHeight() is 0, which leaves the height unspecified instead of
        // limiting it to 0.
        measureItem(child, height, height > 0 ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED);
    }

    private void measureItem(View child, int height, int heightMode) {
        LayoutParams params = child.getLayoutParams();
        // A fixed width is measured exactly; anything else is unspecified, so the item takes its
        // natural width.
        int widthSpec = params != null && params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (params != null && params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params != null && params.height == LayoutParams.MATCH_PARENT && heightMode != MeasureSpec.UNSPECIFIED) {
            // Example: a MATCH_PARENT item in a 100 px tall list with 10 px padding at top and
            // bottom is measured at exactly 80 px.
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(height, heightMode);
        }
        child.measure(widthSpec, heightSpec);
    }
}
