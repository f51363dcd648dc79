/*
 * Rescales an activity's DisplayMetrics so the screen width equals 360 dp, and can put the
 * original values back. The application's density values are captured once in static fields, which
 * both methods share.
 */
package cn.lorrolor.utils.common;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public class XNScreenTool {

    private static int CONTRASTD = 360;
    /**
     * A density of 0 means the originals have not been captured yet.
     */
    private static float sNoncomapatDensity;
    private static float sNoncomapatScaledDensity;
    private static int sNoncomapatDensityDpi;
    public static float targetDensity;

    /**
     * 设置自定义DisplayMetrics
     *
     * @param activity    需要适配的Activity
     * @param application 使用的application
     */
    public static void setCustomDensity(@NonNull Activity activity, @NonNull Application application) {
        //获取Application中的DisplayMetrics
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();
        final DisplayMetrics activityDisplayMetrice = activity.getResources().getDisplayMetrics();

        if (sNoncomapatDensity == 0) {
            //获取到Application的非兼容参数
            sNoncomapatDensity = appDisplayMetrics.density;
            sNoncomapatScaledDensity = appDisplayMetrics.scaledDensity;
            sNoncomapatDensityDpi = appDisplayMetrics.densityDpi;
        }

        // Only adjusts while the activity still has the original density.
        if (activityDisplayMetrice.density == sNoncomapatDensity) {
            // Float division: 1080 px / 360 gives 3.0, and 1200 px / 360 gives 3.33.
            targetDensity = appDisplayMetrics.widthPixels / (float) CONTRASTD;
            // The cast truncates: 3.0 gives 480 dpi and 3.33 gives 533.
            final int targetDensityDpi = (int) (160 * targetDensity);
            // Keeps the font scale ratio: an original density 2.0 with scaledDensity 2.2 gives
            // 1.1, so a target of 3.0 yields 3.3.
            final float targetScaledDensity = targetDensity * (sNoncomapatScaledDensity / sNoncomapatDensity);

            activityDisplayMetrice.densityDpi = targetDensityDpi;
            activityDisplayMetrice.density = targetDensity;
            activityDisplayMetrice.scaledDensity = targetScaledDensity;
        }
    }

    /**
     * 在对某个Activity取消适配时调用，恢复Activity原始的DisplayMetrics参数。
     *
     * @param activity 取消适配的Activity
     */
    public static void restore(@NonNull Activity activity) {
        // Writes the captured values back; if setCustomDensity has never run, these are all 0.
        final DisplayMetrics activityDisplayMetrice = activity.getResources().getDisplayMetrics();
        activityDisplayMetrice.density = sNoncomapatDensity;
        activityDisplayMetrice.scaledDensity = sNoncomapatScaledDensity;
        activityDisplayMetrice.densityDpi = sNoncomapatDensityDpi;
    }
}
