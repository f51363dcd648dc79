/*
 * Draws each decorator layer as a sine stroke across the padded width. An envelope pins both ends
 * to the centre line. Amplitude is scaled by the layer's crest relative to the largest crest and
 * by a smoothed volume level. input sets a target level, and each onDraw moves the shown level 30%
 * of the way towards it and, while shifting, advances every layer's phase. It then schedules
 * another frame about 16 ms later, until the level settles and shifting stops. Subclasses pick the
 * layers by overriding createDecorator.
 */
package cn.lorrolor.chatoperator.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 语音输入时的波纹：多层正弦波，振幅随音量变化。
 * 每层的属性来自 {@link IWaveDecorator}：波峰（层的相对高度）、振幅因素（符号决定波的走向）、
 * 初始相位、相对频移（在一个宽度内多出的周期数）、渐变颜色及其位置。
 */
public class ShellWaveView extends View {

    private static final int FRAME_MS = 16;
    /**
     * Every layer shows at least 1.5 cycles across the width, and the layer's frequency shift adds
     * to that.
     */
    private static final float BASE_CYCLES = 1.5f;

    private IWaveDecorator mDecorator;
    private InputSourceFeature[] mFeatures;
    private float[] mPhases;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /** 目标音量(0..1)与当前显示的音量，后者逐帧逼近前者 */
    private float mTargetLevel;
    private float mLevel;
    private boolean mShifting;
    private int mShaderWidth = -1;
    private LinearGradient[] mShaders;

    public ShellWaveView(Context context) {
        this(context, null);
    }

    public ShellWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShellWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        // createDecorator runs inside this constructor, so an override runs before the subclass's
        // own fields are initialised and must not depend on them.
        setDecorator(createDecorator());
    }

    IWaveDecorator createDecorator() {
        return new IWaveDecorator.SimpleWaveDecorator();
    }

    private void setDecorator(IWaveDecorator decorator) {
        mDecorator = decorator;
        try {
            mFeatures = decorator.getInputSourceFeatures();
        } catch (Exception e) {
            // A decorator that throws leaves zero layers, and onDraw then draws nothing.
            mFeatures = new InputSourceFeature[0];
        }
        mPhases = new float[mFeatures.length];
        for (int i = 0; i < mFeatures.length; i++) {
            // The phase is stored in radians from a fraction of a cycle; 0.25 becomes π/2.
            mPhases[i] = mFeatures[i].getPhase() * (float) (2 * Math.PI);
        }
        // Forces the gradients to be rebuilt for the new layers on the next draw.
        mShaderWidth = -1;
        mShifting = mDecorator.isPhaseIncreaseAuto();
    }

    /**
     * 输入音量
     *
     * @param volume 音量，0 静音，100 及以上为最大
     */
    public void input(int volume) {
        // Clamps and scales the volume: 150 gives 1.0, -5 gives 0, 40 gives 0.4.
        mTargetLevel = Math.max(0, Math.min(volume, 100)) / 100f;
        postInvalidateOnAnimation();
    }

    void setShifting(boolean shifting) {
        mShifting = shifting;
        postInvalidateOnAnimation();
    }

    private void ensureShaders(int width) {
        // The gradients span the drawable width, so they are rebuilt only when that width changes.
        if (mShaderWidth == width) {
            return;
        }
        mShaders = new LinearGradient[mFeatures.length];
        for (int i = 0; i < mFeatures.length; i++) {
            InputSourceFeature f = mFeatures[i];
            mShaders[i] = new LinearGradient(0, 0, width, 0, f.getGradientColors(), f.getGradientPositions(), Shader.TileMode.CLAMP);
        }
        mShaderWidth = width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0 || mFeatures.length == 0) {
            return;
        }
        ensureShaders(w);
        // The shown level eases towards the target. From 0 towards 1 it goes 0.3, 0.51, 0.657 and
        // so on, one step per frame.
        mLevel += (mTargetLevel - mLevel) * 0.3f;
        // Layers are scaled against the largest absolute crest, so the tallest layer gets the full
        // amplitude.
        float maxCrest = 0;
        for (InputSourceFeature f : mFeatures) {
            maxCrest = Math.max(maxCrest, Math.abs(f.getCrest()));
        }
        float half = h / 2f;
        float mid = getPaddingTop() + half;
        // 静音时保留一点起伏
        float level = 0.08f + 0.92f * mLevel;
        canvas.save();
        canvas.translate(getPaddingLeft(), 0);
        for (int i = 0; i < mFeatures.length; i++) {
            InputSourceFeature f = mFeatures[i];
            // Example: with h = 100, half is 50. At level 1 a layer whose crest equals the maximum
            // gets an amplitude of 45px, and one with half that crest gets 22.5px.
            float amp = half * 0.9f * level * (maxCrest == 0 ? 1 : Math.abs(f.getCrest()) / maxCrest);
            float cycles = BASE_CYCLES + Math.abs(f.getRelativeFrequencyShift());
            mPath.reset();
            // Points are 4px apart, so when w is not a multiple of 4 the last point falls short of
            // the right edge.
            for (int x = 0; x <= w; x += 4) {
                float t = x / (float) w;
                // 两端收拢的包络
                float envelope = (float) Math.sin(Math.PI * t);
                float y = mid + amp * envelope * (float) Math.sin(2 * Math.PI * cycles * t + mPhases[i]);
                if (x == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPaint.setShader(mShaders[i]);
            canvas.drawPath(mPath, mPaint);
            if (mShifting) {
                // The sign of the amplitude factor sets the direction, with zero counted as
                // positive. The step is 0.12 rad per frame.
                mPhases[i] += Math.signum(f.getAmplitudeFactor() == 0 ? 1 : f.getAmplitudeFactor()) * 0.12f;
            }
        }
        canvas.restore();
        // The frame loop ends when not shifting and the level is within 0.01 of its target. input
        // and setShifting start it again through postInvalidateOnAnimation.
        if (mShifting || Math.abs(mTargetLevel - mLevel) > 0.01f) {
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
