/*
 * Puts one static threshold in front of android.util.Log. Each method writes only when its Log
 * level constant is at least the threshold. permissionMissing writes a warning and an info hint
 * through that same check.
 */
package com.selmeno.dmhubsdk;

import android.util.Log;

class SdkLog {
    /**
     * Starts at 5, so calls whose level constant is below 5 are dropped until setLevel lowers it,
     * as SdkConfig does when debug logging is enabled.
     */
    private static int level = 5;

    static void setLevel(int level) {
        SdkLog.level = level;
    }

    private static boolean isLoggable(int level) {
        return SdkLog.level <= level;
    }

    static void error(String tag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    static void info(String tag, String msg, Throwable e) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg, e);
        }
    }

    static void warn(String tag, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    static void info(String tag, String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    static void verbose(String tag, String msg) { if (isLoggable(Log.VERBOSE)) { Log.v(tag, msg); } }

    static void error(String tag, String msg, Throwable tr) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }

    static void permissionMissing(String permission, String whyNeeded) {
        SdkLog.warn(Permission_Tag, "Package does not have permission " + permission + " - " + whyNeeded);
        SdkLog.info(Permission_Tag, "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                "<uses-permission android:name=\"" + permission + "\" />");
    }

    /**
     * Both note overloads ignore their arguments and write nothing.
     */
    static void note(String tag) {
    }

    static void note(String tag, Throwable e) {
    }

    private static final String Permission_Tag = "JalriRoSDK.Permission";
}
