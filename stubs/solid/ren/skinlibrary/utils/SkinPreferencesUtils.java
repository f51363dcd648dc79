/*
 * Stand-in for the skin library's SkinPreferencesUtils (package solid.ren.skinlibrary.utils),
 * which no package registry serves. Written from the callers in cn.lorrolor (XNThemeManager).
 */
package solid.ren.skinlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The skin library's own SharedPreferences file. */
public class SkinPreferencesUtils {
    private static final String PREFS_NAME = "solid_skin_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
