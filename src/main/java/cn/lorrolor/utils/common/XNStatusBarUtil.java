/*
 * Adjusts an activity's status bar by API level: transparencyBar makes the bar see-through with
 * content laid out beneath it, and StatusBarDarkMode switches its icons to dark. On versions
 * without support for a call, that call leaves the window unchanged.
 */
package cn.lorrolor.utils.common;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏：客服页面透明状态栏；宿主页面深色状态栏图标。
 */
public class XNStatusBarUtil {

    /**
     * Transparent status bar, content drawn under it (translucent before Android 5).
     */
    public static void transparencyBar(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Android 5 and later the translucent flag is cleared and the system-bar-background
            // flag added, which setStatusBarColor needs to take effect. The layout flags put
            // content under the bar, and setSystemUiVisibility here replaces any UI flags set
            // before.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Dark status-bar icons on a light bar (Android 6 and later).
     */
    public static void StatusBarDarkMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // The light-status-bar flag is ORed into the current flags, so flags set earlier, such
            // as the layout flags from transparencyBar, are kept.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
