/*
 * Supplies three wave layers whose colors come from the current theme, each with its own
 * left-to-right color pair, and turns off automatic phase increase.
 */
package cn.lorrolor.chatoperator.wave;

import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

/**
 * 语音按住时的波纹属性风格：京东风格
 */

public class JDWaveDecorator implements IWaveDecorator {


    @Override
    public InputSourceFeature[] getInputSourceFeatures() {
        //波形第一层
        int layer1Start = XNThemeManager.getColor(R.color.jd_wave_layer_1_left);
        int layer1End = XNThemeManager.getColor(R.color.jd_wave_layer_1_right);
        //波形第二层
        int layer2Start = XNThemeManager.getColor(R.color.jd_wave_layer_2_left);
        int layer2End = XNThemeManager.getColor(R.color.jd_wave_layer_2_right);
        //波形第三层
        int layer3Start = XNThemeManager.getColor(R.color.jd_wave_layer_3_left);
        int layer3End = XNThemeManager.getColor(R.color.jd_wave_layer_3_right);

        // Each layer gets its own pair of parameter values and a two-color gradient running from
        // its left color at stop 0 to its right color at stop 1; the array order is the layer
        // order.
        return new InputSourceFeature[]{new InputSourceFeature(0.85f, -19f, 0f, 1f,
                new int[]{layer1Start, layer1End}, new float[]{0.0f, 1.0f}),

                new InputSourceFeature(0.75f, -12f, 0.05f, 2f,
                        new int[]{layer2Start, layer2End}, new float[]{0.0f, 1.0f}),

                new InputSourceFeature(0.8f, -22f, 0.2f, 3f,
                        new int[]{layer3Start, layer3End}, new float[]{0.0f, 1.0f})};
    }

    /**
     * 是否使用phaseIncrease的线性增长
     */
    @Override
    public boolean isPhaseIncreaseAuto() {
        // Returns false, unlike SimpleWaveDecorator, so the phase does not grow by itself in
        // linear steps.
        return false;
    }
}
