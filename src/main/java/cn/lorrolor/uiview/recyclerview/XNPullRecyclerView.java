/*
 * Stacks a refresh header above an XNRecyclerView and scrolls this whole layout to reveal the
 * header. onInterceptTouchEvent claims a downward drag only while the list is at its top and no
 * refresh is running. onTouchEvent then moves scrollY and steps a four-state machine through
 * setState, which reports to OnPullShowViewListener. A release in the release state holds the
 * header open and calls onRefresh, and refreshFinish must be called to close it. smoothScrollTo
 * and computeScroll share one Scroller for the animated moves.
 */
package cn.lorrolor.uiview.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.lorrolor.xnchatui.R;

/**
 * 可下拉加载历史消息的聊天列表：上方是刷新头（nt_chat_listview_head），下方是 {@link XNRecyclerView}。
 * 列表在顶部时向下拖动，整体向下滚出刷新头（scrollY 为负）；超过刷新头高度后松手进入刷新状态并回调
 * {@link OnPullListener#onRefresh()}，{@link #refreshFinish()} 后收回。
 */
public class XNPullRecyclerView extends LinearLayout {

    /** 拖动距离与位移之比 */
    private static final float DRAG_RATE = 2f;

    /**
     * Default: the header is hidden. Pull: dragging, but less than a full header height. Release:
     * dragged past the header, so lifting starts a refresh. Refreshing: the header is held open
     * until refreshFinish.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_PULL = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REFRESHING = 3;

    private final View mHeaderView;
    private final XNRecyclerView mRecyclerView;
    private final Scroller mScroller;
    private final int mTouchSlop;
    /**
     * Set in onSizeChanged from the header's measured height. It stays zero until then, and while
     * it is zero a drag never reaches the release state.
     */
    private int mHeaderHeight;

    /**
     * Updated only when setLayoutManager receives a LinearLayoutManager; for any other type it
     * keeps its previous value.
     */
    private LinearLayoutManager mLayoutManager;
    private OnPullListener mOnPullListener;
    private OnPullShowViewListener mOnPullShowViewListener;
    private OnTouchRecycleListener mOnTouchRecycleListener;

    private int mState = STATE_DEFAULT;
    /**
     * mDownY is where the gesture began and is used for the slop check; mLastY is the previous
     * move position and is used for per-move deltas.
     */
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    /**
     * mScrolling mirrors the list's own scroll state, while mDragging tracks the header pull.
     */
    private boolean mScrolling;

    public XNPullRecyclerView(Context context) {
        this(context, null);
    }

    public XNPullRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderView = LayoutInflater.from(context).inflate(R.layout.nt_chat_listview_head, this, false);
        // The header is added before the list, so it sits above the list in this vertical layout.
        addView(mHeaderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mRecyclerView = new XNRecyclerView(context);
        mRecyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(mRecyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than idle, whether dragging or settling, counts as scrolling.
                mScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 刷新头藏在可见区域上方
        mHeaderHeight = mHeaderView.getMeasuredHeight();
        LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
        // A negative top margin equal to the header's height puts the header fully above the top
        // edge, so scrollY 0 shows only the list. The comparison avoids requesting another layout
        // once the margin is already set.
        if (lp.topMargin != -mHeaderHeight) {
            lp.topMargin = -mHeaderHeight;
            mHeaderView.setLayoutParams(lp);
        }
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            mLayoutManager = (LinearLayoutManager) layoutManager;
        }
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public LinearLayoutManager getmLayoutManager() {
        return mLayoutManager;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setOnPullListener(OnPullListener listener) {
        mOnPullListener = listener;
    }

    public void setOnPullShowViewListener(OnPullShowViewListener listener) {
        mOnPullShowViewListener = listener;
    }

    public void setOnTouchRecycleListener(OnTouchRecycleListener listener) {
        mOnTouchRecycleListener = listener;
    }

    public View getRefreshHeaderView() {
        return mHeaderView;
    }

    /** 列表正在被拖动或惯性滑动 */
    public boolean isScrolling() {
        return mScrolling || mDragging;
    }

    /** 加载结束，收回刷新头 */
    public void refreshFinish() {
        // The state is set first so that onDefaultState fires, if the state changed, before the
        // header slides away.
        setState(STATE_DEFAULT);
        smoothScrollTo(0);
    }

    private boolean isAtTop() {
        // The list counts as at its top when its content cannot scroll any further toward the
        // start.
        return !mRecyclerView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Both reference points start at the down position. The down itself is never
                // intercepted, so the list still receives it.
                mDownY = mLastY = ev.getY();
                mDragging = false;
                if (mOnTouchRecycleListener != null) {
                    mOnTouchRecycleListener.onTouchRecycleDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // A pull starts only on a downward move beyond the slop, with the list at its top
                // and no refresh running. Returning true cancels the gesture in the list and sends
                // the rest of it here.
                if (mState != STATE_REFRESHING && dy > mTouchSlop && isAtTop()) {
                    mDragging = true;
                    // Resetting mLastY here keeps the slop distance already travelled from being
                    // applied to the header.
                    mLastY = ev.getY();
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Consumes a down that reached this view directly, so the later moves arrive here
                // too.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move without a claimed pull is consumed and ignored.
                if (!mDragging) {
                    return true;
                }
                // Half the finger travel moves the header: a 40 px move down gives a delta of 20
                // and takes scrollY from -100 to -120. min(0, ...) stops a move back up at the
                // resting position.
                float delta = (ev.getY() - mLastY) / DRAG_RATE;
                mLastY = ev.getY();
                int target = (int) Math.min(0, getScrollY() - delta);
                scrollTo(0, target);
                // Past the header height the state becomes release; for example, scrollY -120 with
                // a 100 px header.
                if (mHeaderHeight > 0 && -target >= mHeaderHeight) {
                    setState(STATE_RELEASE);
                } else {
                    setState(STATE_PULL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // From release, the header scrolls to fully shown and loading starts. A gesture
                // that ends while already refreshing changes nothing, and every other state snaps
                // back to 0.
                if (mState == STATE_RELEASE) {
                    setState(STATE_REFRESHING);
                    smoothScrollTo(-mHeaderHeight);
                    if (mOnPullListener != null) {
                        mOnPullListener.onRefresh();
                    }
                } else if (mState != STATE_REFRESHING) {
                    setState(STATE_DEFAULT);
                    smoothScrollTo(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void setState(int state) {
        // changed is computed before the assignment, so transitions can be told apart from
        // repeated calls.
        boolean changed = mState != state;
        mState = state;
        if (mOnPullShowViewListener == null) {
            return;
        }
        // Pull reports on every move, with the negative scrollY. Release and default report only
        // on a transition, and refreshing reports each time it is set.
        switch (state) {
            case STATE_PULL:
                mOnPullShowViewListener.onPullDownRefreshState(getScrollY(), mHeaderHeight, mTouchSlop);
                break;
            case STATE_RELEASE:
                if (changed) {
                    mOnPullShowViewListener.onReleaseRefreshState(getScrollY(), mTouchSlop);
                }
                break;
            case STATE_REFRESHING:
                mOnPullShowViewListener.onRefreshingState();
                break;
            default:
                if (changed) {
                    mOnPullShowViewListener.onDefaultState();
                }
                break;
        }
    }

    private void smoothScrollTo(int y) {
        // Any running animation is dropped, and the new one starts from the current scrollY; for
        // example, from -120 to 0 over 250 ms.
        mScroller.forceFinished(true);
        mScroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 250);
        // The invalidation leads to computeScroll being called on the following frames.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Each frame applies the Scroller's current position and requests another frame until the
        // Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /**
     * onRefresh is called from onTouchEvent, on the UI thread, when a pull is released past the
     * header.
     */
    public interface OnPullListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnPullShowViewListener {
        /**
         * scrollYY is the current, negative scroll offset; headviewHigh is the header height;
         * mTouchSlop is the touch slop in pixels.
         */
        void onPullDownRefreshState(int scrollYY, int headviewHigh, int mTouchSlop);

        void onReleaseRefreshState(int scrollYY, int mTouchSlop);

        void onRefreshingState();

        void onDefaultState();
    }

    /**
     * Notified on every ACTION_DOWN seen by onInterceptTouchEvent, before the list receives it.
     */
    public interface OnTouchRecycleListener {
        void onTouchRecycleDown();
    }
}
