/*
 * Writes deploy log lines at error level under the tag "[DEPLOY anchor]", as long as Print stays
 * true.
 */
package com.solvilio.cordova.hotdeploy.utils;

import android.util.Log;

public class Logger {
    public static boolean Print = true;

    public static void Log(String anchor, String content) {
        if (Print) {
            Log.e("[DEPLOY " + anchor + "]", content);
        }
    }
}
