/*
 * Shared mutable state for the current APK download: downloadApp writes it and the status
 * listeners read it.
 */
package com.solvilio.cordova.hotdeploy.utils;

public class Constant {
    public static String DOWNLOAD_FILENAME = "";
    public static long DOWNLOAD_ID = 0L;
}
