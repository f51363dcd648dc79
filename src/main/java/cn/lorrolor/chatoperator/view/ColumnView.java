/*
 * Draws a three-bar voice level animation that only runs while recording. start() posts a Runnable
 * on the main looper. Every 30 ms it moves a counter through 0 to 23 and redraws. onDraw turns the
 * counter into a height for each bar. onMeasure sets the unit length and origin from the view's
 * size, and drawing depends on these values.
 */
package cn.lorrolor.chatoperator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class ColumnView extends View {

    private static final int SCALE = 3;
    private static final int DURATION = 30;
    private static final int COLOR = 0xffffffff;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Path mPath = new Path();
    private Paint mPaint;
    private float mUnitLength;// 单位长度
    private float mLeftX;
    private float mBottomY;
    /**
     * Controls both whether bars are drawn and whether the Runnable posts itself again.
     */
    private boolean mRunning; // 是否开始录音
    private int mCount = 0;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCount++;
            // One full cycle is 24 ticks of 30 ms, which is 720 ms.
            mCount %= 24;
            invalidate();
            if (mRunning) mHandler.postDelayed(this, DURATION);
        }
    };

    public ColumnView(Context context) {
        this(context, null);
    }

    public ColumnView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void start() {
        mRunning = true;
        mCount = 0;
        // mCount is set back to 0 first, so each start begins from the same frame.
        mHandler.post(mRunnable);
    }

    public void stop() {
        mRunning = false;
        // Removes every pending post, so no tick redraws bars after stop.
        mHandler.removeCallbacksAndMessages(null);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRunning) {
            // Removing first stops a second copy of the Runnable from being posted, which would
            // double the speed.
            mHandler.removeCallbacks(mRunnable);
            mHandler.post(mRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // mRunning stays set, so the animation starts again in onAttachedToWindow.
        mHandler.removeCallbacks(mRunnable);
        super.onDetachedFromWindow();
    }

    private void init() {
        initPaint();
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(COLOR);
    }

    private void calcDimensions() {
        int mWidth = getMeasuredWidth();
        int mHeight = getMeasuredHeight();
        float mCenterX = mWidth / 2f;
        float mCenterY = mHeight / 2f;
        // The divisions are integer divisions before the result becomes a float. For example, a
        // 126 by 126 view gives 126/14 = 9, then 9/3 = 3 px per unit.
        mUnitLength = Math.min(mWidth, mHeight) / 14 / SCALE;
        // The group is 14 units wide and centred. With the 126 px example, left is 63 - 21 = 42
        // and bottom is 63 + 21 = 84.
        mLeftX = mCenterX - mUnitLength * 7;
        mBottomY = mCenterY + mUnitLength * 7;
    }

    private int calcYRate(int count) {
        // This is a triangle wave: counts 0 to 12 rise to 12, and 13 to 23 fall back. For example,
        // 18 maps to 6.
        return count >= 12 ? 24 - count : count;
    }

    /**
     * Draws one rounded bar 2 units wide standing on mBottomY. A yRate of 0 gives the tallest bar,
     * whose top reaches 14 units up. A yRate of 12 leaves only the two end caps.
     */
    private void drawPath(Canvas canvas, float startX, float yRate) {
        try {
            mPath.reset();
            mPath.moveTo(startX, mBottomY - mUnitLength);
            mPath.lineTo(startX, mBottomY - mUnitLength * (13 - yRate));
            // The top semicircle sweeps from 180 to 360 degrees across the bar's width.
            mPath.arcTo(startX, mBottomY - mUnitLength * (14 - yRate), startX + mUnitLength * 2, mBottomY - mUnitLength * (12 - yRate), 180, 180, false);
            mPath.lineTo(startX + mUnitLength * 2, mBottomY - mUnitLength);
            // The bottom semicircle closes the bar's rounded foot.
            mPath.arcTo(startX, mBottomY - mUnitLength * 2, startX + mUnitLength * 2, mBottomY, 0, 180, false);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        calcDimensions();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRunning) {
            drawPath(canvas, mLeftX, calcYRate(mCount));
            // Offsets of 8 and 4 ticks keep the three bars out of step with each other.
            drawPath(canvas, mLeftX + mUnitLength * 6, calcYRate((mCount + 8) % 24));
            drawPath(canvas, mLeftX + mUnitLength * 12, calcYRate((mCount + 4) % 24));
        } else {
            // Drawing a fully transparent colour leaves the view blank.
            canvas.drawARGB(0, 0, 0, 0);
        }
    }

}
