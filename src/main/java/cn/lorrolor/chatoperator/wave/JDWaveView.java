/*
 * Wave view that draws the layers given by JDWaveDecorator. Callers switch the waves' phase
 * movement on and off through startPhaseShifting and stopPhaseShifting.
 */
package cn.lorrolor.chatoperator.wave;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 语音转文字时输入框上方的波纹（京东风格，三层）。相位不自动增加，识别开始时
 * {@link #startPhaseShifting()}，结束时 {@link #stopPhaseShifting()}。
 */
public class JDWaveView extends ShellWaveView {

    public JDWaveView(Context context) {
        super(context);
    }

    public JDWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JDWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    IWaveDecorator createDecorator() {
        return new JDWaveDecorator();
    }

    public void startPhaseShifting() {
        setShifting(true);
    }

    public void stopPhaseShifting() {
        setShifting(false);
        // A target volume of 0 lets the waves ease down to the small idle ripple while movement
        // stops.
        input(0);
    }
}
