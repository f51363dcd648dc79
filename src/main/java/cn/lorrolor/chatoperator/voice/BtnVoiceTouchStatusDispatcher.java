package cn.lorrolor.chatoperator.voice;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns raw touches on a hold-to-talk button into listener callbacks. It does this by tracking how
 * far the finger has moved up since pressing. A press within 1000 ms of the last accepted press is
 * reported as a rapid repeat instead of a start. A move, release or cancel is reported as above or
 * below a 200 px upward limit. The constructor attaches the dispatcher to the button itself.
 */
public class BtnVoiceTouchStatusDispatcher implements View.OnTouchListener {

    private static final int MIN_INTERVAL_MILLIS = 1000;
    private static final int UPWARD_LIMIT_PX = 200;

    /**
     * Starts at 0, so the first press always passes the interval check.
     */
    private long mLastPressMillis;
    private float mStartY, mEndY;
    private OnTouchStatusChangedListener mListener;

    public BtnVoiceTouchStatusDispatcher(View btnVoice, OnTouchStatusChangedListener listener) {
        if (btnVoice != null) btnVoice.setOnTouchListener(this);
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Updated before the listener check, so belowLimit always sees the latest finger position.
        mEndY = event.getY();
        if (mListener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartY = event.getY();
                    if (checkFrequency(System.currentTimeMillis())) {
                        // Only accepted presses reset the timer; rejected ones do not stretch the
                        // wait.
                        mLastPressMillis = System.currentTimeMillis();
                        mListener.onFirstPress(event);
                    } else mListener.onMaliciousContinualTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    if (belowLimit()) {
                        mListener.onReleaseBelowUpwardLimit(event);
                    } else {
                        mListener.onReleaseAboveUpwardLimit(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (belowLimit()) {
                        mListener.onTouchBelowUpwardLimit(event);
                    } else {
                        mListener.onTouchAboveUpwardLimit(event);
                    }
                    break;
                // A cancel is reported the same way as a release.
                case MotionEvent.ACTION_CANCEL:
                    if (belowLimit()) {
                        mListener.onReleaseBelowUpwardLimit(event);
                    } else {
                        mListener.onReleaseAboveUpwardLimit(event);
                    }
                    break;
                default:
                    break;
            }
            // Returning true consumes the gesture, so MOVE and UP keep arriving.
            return true;
        } else return false;
    }

    private boolean belowLimit() {
        // Screen y grows downwards, so start minus end is the upward distance. For example, 500 -
        // 250 = 250 is not below 200, so it counts as above the limit.
        return mStartY - mEndY < UPWARD_LIMIT_PX;
    }

    private boolean checkFrequency(long currentTimeMillis) {
        return Math.abs(currentTimeMillis - mLastPressMillis) > MIN_INTERVAL_MILLIS;
    }

    public interface OnTouchStatusChangedListener {

        /**
         * 短时间内连续的点击事件
         */
        void onMaliciousContinualTouch();

        /**
         * 开始按压
         */
        void onFirstPress(MotionEvent event);

        /**
         * 抬起在上划极限之上
         */
        void onReleaseAboveUpwardLimit(MotionEvent event);

        /**
         * 抬起在上划极限之下
         */
        void onReleaseBelowUpwardLimit(MotionEvent event);

        /**
         * 按下在上划极限之上
         */
        void onTouchAboveUpwardLimit(MotionEvent event);

        /**
         * 按下在上划极限之下
         */
        void onTouchBelowUpwardLimit(MotionEvent event);
    }
}
