/*
 * Root layout that turns the window's bottom inset into bottom padding and watches that inset for
 * the keyboard. Before API 20 the platform calls fitSystemWindows; from API 20 it calls
 * onApplyWindowInsets. Both pass the bottom inset to applyBottomInset. That method updates the
 * padding when the inset differs, then compares the inset with 15% of the screen height. Only a
 * change from one side of that threshold to the other notifies the listener. Both callbacks then
 * zero the bottom inset they pass on and leave the other sides as they are.
 */
package cn.lorrolor.uiview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * 聊天窗口根布局。窗口全屏（LAYOUT_FULLSCREEN / HIDE_NAVIGATION）时系统不再为键盘缩小内容区，
 * 这里把底部的窗口缩进（导航栏或键盘）加为底部内边距，并在键盘弹出/收起时通知监听者。
 */
public class CustomInsetsFrameLayout extends FrameLayout {

    /** 底部缩进超过屏幕高度的这一比例时，认为是键盘 */
    private static final float KEYBOARD_RATIO = 0.15f;

    private ViewChangeListener mListener;
    private boolean mKeyboardShown;

    public CustomInsetsFrameLayout(Context context) {
        super(context);
        init();
    }

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Without this flag the platform does not deliver window insets to this view at all.
        setFitsSystemWindows(true);
    }

    public void setViewChaneListener(ViewChangeListener listener) {
        mListener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected boolean fitSystemWindows(Rect insets) {
        applyBottomInset(insets.bottom);
        // 只消费底部，顶部由状态栏占位视图处理
        insets.bottom = 0;
        // Returning false leaves the insets unconsumed, so dispatch continues with the bottom part
        // already zeroed.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        applyBottomInset(insets.getSystemWindowInsetBottom());
        // This view already pads for the bottom inset, so children receive a bottom inset of 0.
        return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), 0);
    }

    private void applyBottomInset(int bottom) {
        // setPadding requests a new layout, so it is skipped when the padding already matches.
        if (getPaddingBottom() != bottom) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
        }
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: on a 2000 px tall screen the threshold is 300 px. A 130 px navigation bar
        // therefore counts as no keyboard, and an 800 px inset counts as a keyboard.
        boolean keyboard = bottom > screenHeight * KEYBOARD_RATIO;
        // mKeyboardShown starts false, so a first pass with only a navigation bar notifies nobody.
        // After that, each show and each hide is reported once.
        if (keyboard != mKeyboardShown) {
            mKeyboardShown = keyboard;
            if (mListener != null) {
                // 键盘弹出时需要把列表滚到底部
                mListener.inputShow(keyboard);
            }
        }
    }

    public interface ViewChangeListener {
        void inputShow(boolean needscroolbottom);
    }
}
