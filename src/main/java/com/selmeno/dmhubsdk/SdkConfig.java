/*
 * Reads the app's manifest meta-data once into a process-wide settings object. It holds the app
 * id, a map from app id to endpoint, upload and session timings, push app keys and the TLS socket
 * factory. getInstance loads it lazily under a lock, and load falls back to an empty bundle so
 * every setting takes its default. After loading, only updateAppId changes the app id. It adds to
 * the endpoint map rather than replacing it, so getEndpoint can still resolve endpoints of earlier
 * app ids.
 */
package com.selmeno.dmhubsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

class SdkConfig {
    private static SdkConfig instance = null;

    private SSLSocketFactory socketFactory;
    private static final Object lock = new Object();
    /**
     * Static, set by the constructor from meta-data and shown in describe. When true, the log
     * threshold drops to verbose.
     */
    private static boolean debugLogging = false;

    private final int mFlushInterval;
    private final int mBulkUploadLimit;
    private final boolean mUploadOnlyWifi;
    private final int mMaximumBackgroundDuration;
    private final int mMinimumActiveDuration;
    private final int mActiveTimeoutDuration;
    private final int mDataExpiration;
    private String mAppId;
    /**
     * Keyed by app id. Entries are only added: one at construction when an id exists, and one per
     * accepted updateAppId.
     */
    private final Map<String, String> mEndpoint = new HashMap<>();
    private final String mJpushAppKey;
    private final String mGetuiAppKey;

    private SdkConfig(Bundle metaData) {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults. On failure socketFactory stays null until setSocketFactory
            // supplies one.
            sc.init(null, null, null);
            socketFactory = sc.getSocketFactory();
        } catch (GeneralSecurityException e) {
            SdkLog.info(LOGTAG, "System has no SSL support. Built-in events endpoint will not be available." , e);
        }


        debugLogging = metaData.getBoolean("com.selmeno.dmhubsdk.config.EnableDebugLogging", false);
        if (debugLogging) {
            SdkLog.setLevel(Log.VERBOSE);
        }

        // The default is an empty string and the value is trimmed, so an absent or whitespace-only
        // id both count as missing.
        String id = metaData.getString("com.selmeno.dmhubsdk.config.JalriRoSDKAppId", "").trim();
        if (id.isEmpty()) {
            SdkLog.error(LOGTAG, "Could not get valid JalriRoSDKAppId from meta data, this must be configured! Please get it from JalriRo!");
            // A null app id makes JalriRoCore.getInstance refuse to create the core, and no endpoint
            // is stored.
            mAppId = null;
        } else {
            mAppId = id;
        }

        final String defaultUrl = "https://api.analytics.example";
        String url = metaData.getString("com.selmeno.dmhubsdk.config.Endpoint", "").trim();

        if (null != mAppId) {
            // A blank Endpoint key falls back to the built-in default URL.
            mEndpoint.put(mAppId, !url.isEmpty() ? url : defaultUrl);
        }

        mFlushInterval = metaData.getInt("com.selmeno.dmhubsdk.config.FlushInterval", 30000);

        int limit = metaData.getInt("com.selmeno.dmhubsdk.config.BulkUploadLimit", 40);
        // Limits above 50 become 40, not 50: 80 yields 40, while 50 stays 50. Values at or below
        // 50 pass through unchanged, including zero or negative ones.
        mBulkUploadLimit = limit > 50 ? 40 : limit;

        mUploadOnlyWifi = metaData.getBoolean("com.selmeno.dmhubsdk.config.UploadOnlyWifi", false);

        mMinimumActiveDuration = metaData.getInt("com.selmeno.dmhubsdk.config.MinimumActiveDuration", 1000 * 10);
        // Defaults to Integer.MAX_VALUE when the key is absent.
        mActiveTimeoutDuration = metaData.getInt("com.selmeno.dmhubsdk.config.ActiveTimeoutDuration", Integer.MAX_VALUE);

        mMaximumBackgroundDuration = metaData.getInt("com.selmeno.dmhubsdk.config.MaximumBackgroundDuration", 1000 * 30);
        mDataExpiration = metaData.getInt("com.selmeno.dmhubsdk.config.DataExpiration", 432000000); // 5 days

        // Absent push keys become empty strings, never null.
        mJpushAppKey = metaData.getString("JPUSH_APPKEY", "").trim();
        mGetuiAppKey = metaData.getString("PUSH_APPKEY", "").trim();

        SdkLog.verbose(LOGTAG, describe());
    }

    static SdkConfig getInstance(Context context) {
        synchronized (lock) {
            // The first caller's context sets the config for the whole process; contexts passed
            // later are ignored.
            if (null == instance) {
                instance = load(context);
            }
        }

        return instance;
    }

    static boolean hasInternetPermission(Context context) {
        boolean hasInternetPermission = false;
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        // Returns false with a warning both when the permission is denied and when the context
        // lacks a package manager or package name.
        if (null != packageManager && null != packageName) {
            int result = packageManager.checkPermission(Manifest.permission.INTERNET, packageName);
            if (result != PackageManager.PERMISSION_GRANTED) {
                SdkLog.permissionMissing(Manifest.permission.INTERNET, "JalriRoSDK will not work at all!");
            } else {
                hasInternetPermission = true;
            }
        } else {
            SdkLog.warn(LOGTAG, "Can't check configuration when using a Context with null packageManager or packageName!");
            hasInternetPermission = false;
        }

        return hasInternetPermission;
    }

    private static SdkConfig load(Context context) {
        final String packageName = context.getPackageName();
        try {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle configBundle = appInfo.metaData;
            // An app without any meta-data gets an empty bundle, so the config builds with
            // defaults and a null app id.
            if (null == configBundle) {
                configBundle = new Bundle();
            }

            return new SdkConfig(configBundle);
        } catch (final PackageManager.NameNotFoundException e) {
            // Failing to find its own package is rethrown as an unchecked exception.
            throw new RuntimeException("Can't configure JalriRoSDK with package name: " + packageName, e);
        }
    }

    public int getFlushInterval() {
        return mFlushInterval;
    }

    /**
     * Example: with the map {A: u1, B: u2} and current app id B, A gives u1, an unknown C gives
     * u2, and null or empty gives u2. The result is null only when the current app id has no entry
     * either.
     */
    public String getEndpoint(String appId) {
        String endpoint = null;
        if (appId != null && !appId.isEmpty()) {
            endpoint = mEndpoint.get(appId);
        } else {
            endpoint = mEndpoint.get(mAppId);
        }

        if (endpoint == null) {
            endpoint = mEndpoint.get(mAppId);
        }

        return endpoint;
    }

    public void setSocketFactory(SSLSocketFactory factory) {
        socketFactory = factory;
    }

    // Returns the previous appId and endpoint, or null when the new values are rejected.
    public String[] updateAppId(String appId, String endpoint) {
        String[] oldAppId = null;
        // Rejects a null or empty appId, an endpoint not starting with "http", and the id that is
        // already current. oldAppId[0] is null when meta-data had no id, and oldAppId[1] is then
        // null too.
        if (appId != null && !appId.isEmpty() && endpoint != null && endpoint.startsWith("http") && !appId.equals(mAppId)) {
            oldAppId = new String[2];
            oldAppId[0] = mAppId;
            oldAppId[1] = mEndpoint.get(mAppId);
            mAppId = appId;
            mEndpoint.put(mAppId, endpoint);
        }

        return oldAppId;
    }

    public int getBulkUploadLimit() {
        return this.mBulkUploadLimit;
    }

    public String getPushAppKey(String provider) {
        // provider must be non-null. Names other than the two known ones return null, while a
        // known but unconfigured key returns an empty string.
        if (provider.equals("jpush")) {
            return mJpushAppKey;
        }

        if (provider.equals("getui")) {
            return mGetuiAppKey;
        }

        return null;
    }

    public boolean isUploadOnlyWifi() {
        return mUploadOnlyWifi;
    }

    public int getMinimumActiveDuration() {
        return mMinimumActiveDuration;
    }

    public int getActiveTimeoutDuration() {
        return mActiveTimeoutDuration;
    }

    public int getMaximumBackgroundDuration() {
        return mMaximumBackgroundDuration;
    }

    public int getDataExpiration() {
        return mDataExpiration;
    }

    public String getAppId() {
        return mAppId;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public String getJpushAppKey() {
        return mJpushAppKey;
    }

    public String getGetuiAppKey() {
        return mGetuiAppKey;
    }

    /**
     * Called from the constructor for the verbose log. Endpoint shows only the entry for the
     * current app id.
     */
    public String describe() {
        return "JalriRoSDK (2.0.0"
                + ") configured with:\n" +
                "    JalriRoSDKAppId: " + mAppId + "\n" +
                "    EnableDebugLogging: " + debugLogging + "\n" +
                "    Endpoint: " + mEndpoint.get(mAppId) + "\n" +
                "    FlushInterval: " + mFlushInterval + "\n" +
                "    BulkUploadLimit: " + mBulkUploadLimit + "\n" +
                "    UploadOnlyWifi: " + mUploadOnlyWifi + "\n" +
                "    MaximumBackgroundDuration: " + mMaximumBackgroundDuration + "\n";
    }

    private static final String LOGTAG = "JalriRoSDK.Config";
}
