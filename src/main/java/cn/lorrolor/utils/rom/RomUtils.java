package cn.lorrolor.utils.rom;

import android.os.Build;

import java.util.Locale;

/**
 * 判断手机厂商ROM。
 */
public class RomUtils {

    /**
     * @param romName e.g. "VIVO"
     * @return true when the device manufacturer or brand is that name (any case)
     */
    public static boolean check(String romName) {
        if (romName == null) {
            return false;
        }
        // Locale.US keeps the upper-casing the same under every device language, so names
        // containing "i" still match.
        String name = romName.toUpperCase(Locale.US);
        return name.equals(upper(Build.MANUFACTURER)) || name.equals(upper(Build.BRAND));
    }

    private static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.US);
    }
}
