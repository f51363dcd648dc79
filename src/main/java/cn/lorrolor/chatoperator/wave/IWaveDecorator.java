/*
 * Defines the layered look of the wave drawn while recording: one InputSourceFeature per wave
 * layer, and whether the phase advances on its own. The nested default gives two layers.
 */
package cn.lorrolor.chatoperator.wave;

import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

/**
 * 语音按住时的波纹属性风格
 */

public interface IWaveDecorator {

    /**
     * 波峰，
     * 振幅因素，
     * 相位因素，
     * 相对频移因子，
     * 渐变颜色数组，
     * 渐变颜色下标
     */
    InputSourceFeature[] getInputSourceFeatures();


    /**
     * 是否自动增加相位
     */
    boolean isPhaseIncreaseAuto();

    class SimpleWaveDecorator implements IWaveDecorator {

        @Override
        public InputSourceFeature[] getInputSourceFeatures() {
            int start = XNThemeManager.getColor(R.color.wave_1);
            int end = XNThemeManager.getColor(R.color.wave_2);

            // Both layers use the same two colors in opposite gradient order, each spanning stops
            // 0 to 1.
            return new InputSourceFeature[]{new InputSourceFeature(1.8f, 0.0038f, 0f, 0.05f,
                    new int[]{start, end}, new float[]{0.0f, 1.0f}),


                    new InputSourceFeature(2.6f, -0.0026f, 0.05f, -0.03f,
                            new int[]{end, start}, new float[]{0.0f, 1.0f})};
        }

        @Override
        public boolean isPhaseIncreaseAuto() {
            return true;
        }
    }
}
