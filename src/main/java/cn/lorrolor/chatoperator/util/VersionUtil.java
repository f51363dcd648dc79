/*
 * Returns true when the device SDK level is at or below the given level.
 */
package cn.lorrolor.chatoperator.util;

import android.os.Build;

public class VersionUtil {
    @SuppressWarnings("unused")
    public static boolean lowerThan(int sdk) {
        return Build.VERSION.SDK_INT <= sdk;
    }
}
