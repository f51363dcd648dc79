/*
 * Works out and caches the on-screen keyboard height in pixels. getInputHeight checks three places
 * in turn: the static cache, the SharedPreferences file "Input" under key "InputHeight", and a
 * live measurement. The live measurement is the screen height minus the bottom of the window's
 * visible frame. Only a positive measurement is saved, so a failed one is tried again on the next
 * call. isSoftInputOnShow uses the same two measurements to decide whether the keyboard is up.
 */
package cn.lorrolor.chatoperator.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import cn.lorrolor.utils.common.XNUIUtils;

public class InputHeightUtil {
    /**
     * Cached for the whole process once positive; zero means not known yet.
     */
    private static int sInputHeight = 0;

    private static final String SP_NAME = "Input";
    private static final String SP_KEY = "InputHeight";

    public static boolean isSoftInputOnShow(Activity activity) {
        // The keyboard counts as shown when the visible frame ends above 80% of the screen. For
        // example, with a 2000 px screen the threshold is 1600, so a bottom of 1200 gives true.
        return activity != null && (calcShrankBottomHeight(activity) < calcScreenHeight(activity) * 0.8f);
    }

    /**
     * @return 如果拿到的值不可信，返回 400dp 对应的像素；activity 为空时返回 820
     */
    public static int getInputHeight(Activity activity) {
        // 重新获取输入窗高度
        if (sInputHeight <= 0 && activity != null) {
            sInputHeight = getInputHeightFromSP(activity.getApplicationContext());
            if (sInputHeight <= 0) {
                // This only works while the keyboard is open; a result of zero or less is not
                // stored.
                sInputHeight = calcInputHeight(activity);
                if (sInputHeight > 0) {
                    setInputHeightToSP(activity.getApplicationContext(), sInputHeight);
                }
            }
        }

        // Turns a negative measurement into 0, so the fallback below is used and the next call
        // measures again.
        sInputHeight = Math.max(sInputHeight, 0);
        // A cached value is returned even when activity is null.
        return sInputHeight != 0 ? sInputHeight : (activity != null ? XNUIUtils.dip2px(activity.getApplicationContext(), 400) : 820);
    }

    private static int getInputHeightFromSP(@NonNull Context context) {
        return context.
                getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).
                getInt(SP_KEY, 0);
    }

    private static void setInputHeightToSP(@NonNull Context context, int inputHeight) {
        context.
                getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).
                edit().
                putInt(SP_KEY, inputHeight).
                apply();
    }

    private static int calcInputHeight(@NonNull Activity activity) {
        // For example, a 2000 px screen with a visible bottom of 1200 gives 800.
        return calcScreenHeight(activity) - calcShrankBottomHeight(activity);
    }

    private static int calcScreenHeight(@NonNull Activity activity) {
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    private static int calcShrankBottomHeight(@NonNull Activity activity) {
        Rect r = new Rect();
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

}
