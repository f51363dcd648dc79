/*
 * Turns a ListView into a pull-to-refresh list with a hidden header whose top padding follows the
 * finger. onTouchEvent moves through the states DONE, then PULL_To_REFRESH, then
 * RELEASE_To_REFRESH, and finally REFRESHING when the finger lifts in the release state. At that
 * point it shows the whole header and calls OnRefreshListener, and the caller must then call
 * onRefreshComplete to hide the header again. Pulling starts only when the first item is visible
 * and a listener has been set. Separately, onInterceptTouchEvent stops intercepting mostly
 * horizontal gestures, and setHasMoreStatus switches the header's spinner and text.
 */
package cn.lorrolor.uiview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

public class XNListView extends ListView implements AbsListView.OnScrollListener {
    private static final int RELEASE_To_REFRESH // 松开刷新
            = 0;
    private static final int PULL_To_REFRESH // 下拉状态
            = 1;
    private static final int REFRESHING // 正在刷新
            = 2;
    private static final int DONE // 刷新完成
            = 3;
    /**
     * Like REFRESHING, this state blocks both drag handling and the release actions.
     */
    private static final int LOADING
            = 4;

    // 实际的padding的距离与界面上偏移距离的比例
    private static final int RATIO = 3;
    private LinearLayout headView;
    private ImageView nt_iv_anim_pull_refresh;
    private TextView tv_loading;

    PointF downP = new PointF();
    PointF curP = new PointF();

    /**
     * The header's measured height. A top padding of minus this value hides the header completely.
     */
    private int headContentHeight;
    /**
     * The Y position where pull tracking began. It is captured once per gesture, guarded by
     * isRecored.
     */
    private int startY;
    /**
     * Updated by onScroll; pull tracking begins only while this is 0.
     */
    private int firstItemIndex;

    private int state;

    private boolean isScrolling;

    private boolean isBack;
    /**
     * True once startY has been captured for the current gesture, and reset when the finger lifts.
     */
    private boolean isRecored;
    /**
     * Stays false until setonRefreshListener is called, and while false all pull handling is
     * skipped.
     */
    private boolean isRefreshable;

    private OnRefreshListener refreshListener;

    public int getFirstItemIndex() {
        return firstItemIndex;
    }

    public void setFirstItemIndex(int firstItemIndex) {
        this.firstItemIndex = firstItemIndex;
    }

    public XNListView(Context context) {
        super(context);
        init(context);
    }

    public XNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Exceptions thrown by ListView layout are printed and that layout pass is abandoned instead
     * of failing.
     */
    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header has no parent, so it is measured by hand, pushed up by its own height so it
     * starts hidden, and added as a non-selectable header.
     */
    private void init(Context context) {

        setCacheColorHint(context.getResources().getColor(R.color.xn_transparent));
        LayoutInflater inflater = LayoutInflater.from(context);
        headView = (LinearLayout) inflater
                .inflate(R.layout.nt_chat_listview_head, null);

        nt_iv_anim_pull_refresh = (ImageView) headView
                .findViewById(R.id.nt_iv_anim_pull_refresh);
        tv_loading = (TextView) headView.findViewById(R.id.tv_loadmore);

        measureView(headView);
        headContentHeight = headView.getMeasuredHeight();
        // For example, a 60 px header gets a top padding of -60, which places it exactly above the
        // list.
        headView.setPadding(0, -1 * headContentHeight, 0, 0);
        headView.invalidate();
        addHeaderView(headView, null, false);
        setOnScrollListener(this);
        state = DONE;
        isRefreshable = false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem,
                         int visibleItemCount, int totalItemCount) {
        firstItemIndex = firstVisiableItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // The fling state is not handled, so isScrolling keeps its earlier value during a
            // fling.
            case OnScrollListener.SCROLL_STATE_IDLE:
                // 停止触摸
                isScrolling = false;
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                // 滑动

                isScrolling = true;
                break;
        }
    }

    private float xDistance, yDistance, xLast, yLast;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every path ends in super.onTouchEvent, so normal list scrolling still happens alongside
        // the pull.
        if (isRefreshable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (firstItemIndex == 0 && !isRecored) {
                        isRecored = true;
                        startY = (int) event.getY();
                    }
                    downP.x = event.getX();
                    downP.y = event.getY();

                    break;

                case MotionEvent.ACTION_UP:

                    // On release, a partial pull goes back to DONE and hides the header. A full
                    // pull goes to REFRESHING, shows the header at padding 0 and notifies the
                    // listener.
                    if (state != REFRESHING && state != LOADING) {
                        if (state == DONE) {
                            // 什么都不做
                        }
                        if (state == PULL_To_REFRESH) {
                            state = DONE;
                            changeHeaderViewByState(1);
                        }
                        if (state == RELEASE_To_REFRESH) {
                            state = REFRESHING;
                            changeHeaderViewByState(2);

                            onRefresh();
                        }
                    }

                    isRecored = false;
                    isBack = false;

                    if (downP.x == curP.x && downP.y == curP.y) {
                        break;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    int tempY = (int) event.getY();

                    // If the finger went down while the list was scrolled, tracking starts at the
                    // first move after the top item becomes visible.
                    if (!isRecored && firstItemIndex == 0) {
                        isRecored = true;
                        startY = tempY;
                    }

                    if (state != REFRESHING && isRecored && state != LOADING) {


                        // 保证在设置padding的过程中，当前的位置一直是在head，否则如果当列表超出屏幕的话，当在上推的时候，列表会同时进行滚动

                        // 可以松手去刷新了
                        if (state == RELEASE_To_REFRESH) {

                            // 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
                            if (((tempY - startY) / RATIO < headContentHeight)
                                    && (tempY - startY) > 0) {
                                state = PULL_To_REFRESH;
                                changeHeaderViewByState(3);


                            }
                            // 一下子推到顶了
                            else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState(4);


                            }
                            // 往下拉了，或者还没有上推到屏幕顶部掩盖head的地步
                            else {
                                // 不用进行特别的操作，只用更新paddingTop的值就行了
                            }
                        }
                        // 还没有到达显示松开刷新的时候,DONE或者是PULL_To_REFRESH状态
                        if (state == PULL_To_REFRESH) {

                            // 下拉到可以进入RELEASE_TO_REFRESH的状态
                            if ((tempY - startY) / RATIO >= headContentHeight) {
                                state = RELEASE_To_REFRESH;
                                isBack = true;
                                changeHeaderViewByState(5);


                            }
                            // 上推到顶了
                            else if (tempY - startY <= 0) {
                                state = DONE;
                                changeHeaderViewByState(6);


                            }
                        }

                        // done状态下
                        if (state == DONE) {
                            // A downward move from DONE starts a pull, and the padding update
                            // below applies in this same event.
                            if (tempY - startY > 0) {
                                state = PULL_To_REFRESH;
                                changeHeaderViewByState(7);
                            }
                        }

                        // 更新headView的size
                        if (state == PULL_To_REFRESH) {
                            headView.setVisibility(View.VISIBLE);
                            // For example, with a 60 px header and a 90 px drag, the padding is
                            // -60 + 30 = -30, so half the header shows.
                            headView.setPadding(0, -1 * headContentHeight + (tempY - startY) / RATIO, 0, 0);

                        }

                        // 更新headView的paddingTop
                        if (state == RELEASE_To_REFRESH) {
                            headView.setVisibility(View.VISIBLE);
                            headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);

                        }

                    }

                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    // 当状态改变时候，调用该方法，以更新界面
    private void changeHeaderViewByState(int location) {
        // Only state decides the change. REFRESHING shows the full header, DONE hides it, and the
        // two pull states keep the padding that onTouchEvent set.
        switch (state) {
            case RELEASE_To_REFRESH:
                if (isBack) {
                    isBack = false;
                }
                break;

            case PULL_To_REFRESH:

                break;

            case REFRESHING:
                headView.setVisibility(View.VISIBLE);
                headView.setPadding(0, 0, 0, 0);
                break;

            case DONE:
                headView.setPadding(0, -1 * headContentHeight, 0, 0);
                headView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_DOWN falls through into the move case with zero movement. Absolute X and Y travel
        // then add up over the gesture, and once X is ahead, false is returned so child views keep
        // the touch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 初始化
                yDistance = xDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;
                if (xDistance > yDistance) {
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The caller must call this after handling onRefresh; it hides the header and allows a new
     * pull.
     */
    public void onRefreshComplete() {
        {

            state = DONE;
            changeHeaderViewByState(8);

        }

    }

    /**
     * @param isShowTextTips ,true需要文字提示，false不需要文字提示
     * @param isHasMore      为true说明还有更多的历史消息，这时需要显示转圈提示部分
     *                       为false说明没有更多的历史消息，这时隐藏转圈提示部分
     * @Description: 根据第一个参数的不同， 决定是否需要文字的提示，@isHasMore的不同控制文字的显示效果
     */
    public void setHasMoreStatus(boolean isShowTextTips, boolean isHasMore) {

        // With more history, the spinner runs and the text is optional. Without it, the spinner is
        // hidden, the text is either blank or hidden, and the animation is stopped only when the
        // text is also hidden.
        if (isHasMore) {
            if (isShowTextTips) {
                tv_loading.setVisibility(View.VISIBLE);
                nt_iv_anim_pull_refresh.setVisibility(View.VISIBLE);
                loadingStart();
                tv_loading.setText(getResources().getString(R.string.xn_sdk_moreinfo));
            } else {
                nt_iv_anim_pull_refresh.setVisibility(View.VISIBLE);
                loadingStart();
                tv_loading.setVisibility(View.GONE);
            }

        } else {


            if (isShowTextTips) {
                tv_loading.setVisibility(View.VISIBLE);
                nt_iv_anim_pull_refresh.setVisibility(View.GONE);
                tv_loading.setText("");
            } else {

                nt_iv_anim_pull_refresh.setVisibility(View.GONE);
                tv_loading.setVisibility(View.GONE);
                loadingStop();
            }

        }
    }

    /**
     * 开始进行动画
     */
    private void loadingStart() {
        // The spinner's background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable anim = (AnimationDrawable) nt_iv_anim_pull_refresh
                .getBackground();
        anim.start();
    }

    /**
     * 停止动画
     */
    private void loadingStop() {
        AnimationDrawable anim = (AnimationDrawable) nt_iv_anim_pull_refresh
                .getBackground();
        anim.stop();
    }


    /**
     * Measures against an unspecified parent so the header reports its natural height. A fixed
     * positive height in its layout params is used exactly.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Setting any listener, even null, turns pull-to-refresh on.
     */
    public void setonRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
        isRefreshable = true;
    }

    private void onRefresh() {
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    // 刷新事件接口
    public interface OnRefreshListener {
        public void onRefresh();
    }

}
