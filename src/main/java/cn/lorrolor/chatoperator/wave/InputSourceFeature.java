/*
 * Holds one wave layer's settings, which ShellWaveView reads when drawing. It is fixed after
 * construction, but the arrays are returned as they were passed in. In that view, crest sets the
 * layer's height relative to the tallest layer. Only the sign of the amplitude factor counts, and
 * it picks the phase direction. Phase is a fraction of a cycle, and the frequency shift adds
 * cycles across the width.
 */
package cn.lorrolor.chatoperator.wave;

/**
 * 一层波纹的属性：波峰，振幅因素，相位因素，相对频移因子，渐变颜色数组，渐变颜色下标
 */
public class InputSourceFeature {

    private final float crest;
    private final float amplitudeFactor;
    private final float phase;
    private final float relativeFrequencyShift;
    private final int[] gradientColors;
    /**
     * This is passed to LinearGradient along with the colors. If it is not null it must be as long
     * as gradientColors, and null spaces the colors evenly.
     */
    private final float[] gradientPositions;

    public InputSourceFeature(float crest, float amplitudeFactor, float phase, float relativeFrequencyShift,
                              int[] gradientColors, float[] gradientPositions) {
        this.crest = crest;
        this.amplitudeFactor = amplitudeFactor;
        this.phase = phase;
        this.relativeFrequencyShift = relativeFrequencyShift;
        this.gradientColors = gradientColors;
        this.gradientPositions = gradientPositions;
    }

    public float getCrest() {
        return crest;
    }

    public float getAmplitudeFactor() {
        return amplitudeFactor;
    }

    public float getPhase() {
        return phase;
    }

    public float getRelativeFrequencyShift() {
        return relativeFrequencyShift;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public float[] getGradientPositions() {
        return gradientPositions;
    }
}
