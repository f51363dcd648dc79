/*
 * Builds the single per-process analytics core and turns app, view, crash, identity and push calls
 * into description messages handed to AnalyticsMessages. Each message is stamped with the current
 * time and the app id held in SdkConfig. Both getInstance overloads create the core only in the
 * main process, only with internet permission, and only when an app id is known. The second
 * overload can first replace the app id and endpoint, or reset a core that already exists.
 * Creation and performAction share one lock, so an action sees either a fully built instance or
 * none. The static config is loaded once and read on every send.
 */
package com.selmeno.dmhubsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

class JalriRoCore {
    private final Context context;
    @SuppressLint("StaticFieldLeak")
    private static JalriRoCore instance = null;
    private static final Object lock = new Object();
    private final SpfStorage storage;
    private final AnalyticsMessages messages;
    private JalriRoActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Shared process-wide and loaded lazily by getInstance. reset changes its app id in place, so
     * every later message picks up the new id through currentAppId.
     */
    private static SdkConfig config;

    private JalriRoCore(Context context) {
        this.context = context;
        this.storage = SpfStorage.getInstance(this.context, config);
        // Checked before the worker starts, as the worker's first message creates the file.
        boolean dbFileExists = JalriRoDbAdapter.getInstance(this.context).getDatabaseFile().exists();

        // Must be assigned before setUtm and the track calls that follow, which all send through
        // it. It receives this core while the constructor is still running, before
        // lifecycleCallbacks is set.
        messages = AnalyticsMessages.getInstance(this);
        setUtm();
        // shouldReportInstall gets the file check made before the worker started. first_open is
        // queued only when storage allows it, then marked done so a later launch skips it.
        // mobile_app_updated below is queued on every construction.
        if (storage.shouldReportInstall(dbFileExists)) {
            trackFirstOpen();
            storage.markFirstLaunchDone();
        }
        trackAppUpdated();
        // Queues registration for both providers, each delayed 3000 ms, with no push id yet.
        setPushInfo("both", null);
        trackDeviceInfo();

        // Activity tracking and crash capture start last, after all startup messages are queued.
        registerLifecycle();
        ExceptionHandler.install();
    }

    static JalriRoCore getInstance(Context context) {
        if (null == context) {
            return null;
        }

        Context appContext = context.getApplicationContext();
        String processName = DeviceUtils.getProcessName();
        // Only the main app process, whose name equals the package name, gets a core. Other
        // processes, or an unknown process name, get null on every call.
        if (processName == null || !processName.equals(appContext.getPackageName())) {
            return null;
        }

        synchronized (lock) {
            if (null == instance) {
                // Checked only while no core exists; once created, the instance is returned
                // without rechecking.
                boolean hasInternetPermission = SdkConfig.hasInternetPermission(appContext);
                if (!hasInternetPermission) {
                    return null;
                }

                if (null == config) {
                    config = SdkConfig.getInstance(appContext);
                }

                // A missing app id in meta-data leaves this null, so no core is built and each
                // later call repeats the whole check.
                if (null == config.getAppId()) {
                    return null;
                }

                instance = new JalriRoCore(appContext);
            }
        }

        return instance;
    }

    static JalriRoCore getInstance(Context context, String appId, String endpoint) {
        // The endpoint must start with "http", which admits both http and https URLs. Any invalid
        // argument returns null without touching an existing core.
        if (null == context || null == appId || appId.isEmpty() || null == endpoint || !endpoint.startsWith("http")) {
            return null;
        }

        Context appContext = context.getApplicationContext();
        String processName = DeviceUtils.getProcessName();
        if (processName == null || !processName.equals(appContext.getPackageName())) {
            return null;
        }

        synchronized (lock) {
            if (null == instance) {
                boolean hasInternetPermission = SdkConfig.hasInternetPermission(appContext);
                if (!hasInternetPermission) {
                    return null;
                }

                if (null == config) {
                    config = SdkConfig.getInstance(appContext);
                }

                // Example: meta-data gives app id A and the call passes B with a valid endpoint.
                // Config switches to B and the old pair is logged. Passing A itself is rejected as
                // the same id, and the core keeps A from meta-data. If meta-data had no id, the
                // rejected call returns null.
                String[] oldAppId = config.updateAppId(appId, endpoint);
                if (oldAppId == null) {
                    if (null == config.getAppId()) {
                        return null;
                    }

                    SdkLog.info(LOGTAG, "Reject invalid appId(" + appId + ") or invalid endpoint(" + endpoint + ") or same appId! Use the value read from meta data!");
                } else {
                    SdkLog.info(LOGTAG, "Private init with appId(" + appId + ") and endpoint(" + endpoint + ")! Ignore the appId("
                            + oldAppId[0] + ") and the endpoint(" + oldAppId[1] + ") read from meta data!");
                }

                instance = new JalriRoCore(appContext);
            } else {
                // With a core already present, the arguments go through reset, which flushes first
                // and may switch the app id.
                instance.reset(appId, endpoint);
            }
        }

        return instance;
    }

    /**
     * The action runs while holding the creation lock, so a slow action delays any concurrent
     * getInstance. When no core exists yet, the action is skipped.
     */
    static void performAction(CoreAction action) {
        synchronized (lock) {
            if (null != action && null != instance) {
                action.perform(instance);
            }
        }
    }

    interface CoreAction {
        void perform(JalriRoCore core);
    }

    private void sendGetuiNotification(String eventType, String data, String appId) {
        // The description carries both the core's current app id and the app id taken from the
        // notification, which may be null.
        messages.send(new AnalyticsMessages.GetuiNotiDescription(System.currentTimeMillis(), currentAppId(), eventType, data, appId));
    }

    /**
     * Sends an internal event whose only property is targetName. If building the JSON fails,
     * nothing is sent.
     */
    private void trackWithTarget(String eventName, String value) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("targetName", value);
            track(eventName, properties, true);
        } catch (JSONException e) {
            ;
        }
    }

    private void trackFirstOpen() {
        trackWithTarget("first_open_mobile_app", SystemInfo.getAppLabel(context));
    }

    private void trackAppUpdated() {
        trackWithTarget("mobile_app_updated", SystemInfo.getAppLabel(context));
    }

    @TargetApi(14)
    private void registerLifecycle() {
        int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 14) {
            Object appContext = context;
            // Only an Application context can register callbacks. Otherwise lifecycleCallbacks
            // stays null and isForeground reports false.
            if (appContext instanceof Application) {
                Application app = (Application) appContext;
                lifecycleCallbacks = new JalriRoActivityLifecycleCallbacks(this);
                app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            } else {
                SdkLog.info(LOGTAG, "Context is not an Application, Can't register ActivityLifecycleCallbacks");
            }
        }
    }

    private String currentAppId() {
        // Read fresh for each message, so events queued after an accepted reset carry the new app
        // id.
        return config.getAppId();
    }

    void trackOpenApp() {
        trackWithTarget("open_mobile_app", SystemInfo.getAppLabel(context));
    }

    void trackResignActive(long durationMilliSeconds) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("activeDuration", durationMilliSeconds);
            properties.put("targetName", SystemInfo.getAppLabel(context));
            track("mobile_app_resign_active", properties, true);
        } catch (JSONException e) {
            ;
        }
    }

    void handleJpushNotification(Intent intent) {
        messages.send(new AnalyticsMessages.JpushNotiDescription(System.currentTimeMillis(), currentAppId(), intent));
    }

    void trackCrash(String excName) {
        try {
            JSONObject properties = new JSONObject();
            int MAX_LENGTH = 255;
            // excName must be non-null. Reasons longer than 255 chars are cut: a 300-char name
            // keeps its first 255 chars, while a 255-char one is unchanged.
            excName = excName.length() > MAX_LENGTH ? excName.substring(0, MAX_LENGTH) : excName;
            properties.put("crashedReason", excName);
            properties.put("targetName", SystemInfo.getAppLabel(context));
            track("mobile_app_crashed", properties, true);
        } catch (JSONException e) {
            ;
        }
    }

    void setPushInfo(String provider, String pushId) {
        // provider must be non-null. "both" queues two messages, one per provider name, each
        // delayed 3000 ms. Any other value queues one message immediately under that name.
        if (provider.equals("both")) {
            messages.send(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), currentAppId(), "jpush", pushId), 3000L);
            messages.send(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), currentAppId(), "getui", pushId), 3000L);
        } else {
            messages.send(new AnalyticsMessages.PushInfoDescription(System.currentTimeMillis(), currentAppId(), provider, pushId));
        }
    }

    void sendGetuiNotification(String eventType, String data, byte[] extra) {
        if (extra != null) {
            // A null extra sends nothing. The bytes become the app id using the platform default
            // charset.
            String appId = new String(extra);
            sendGetuiNotification(eventType, data, appId);
        }
    }

    void track(String eventName, Map<String, Object> properties) {
        // Caller-supplied maps become non-internal events; a null map sends the event without
        // properties.
        if (properties == null) {
            track(eventName, (JSONObject) null, false);
        } else {
            try {
                JSONObject propertiesJson = new JSONObject(properties);
                track(eventName, propertiesJson, false);
            } catch (NullPointerException e) {
                SdkLog.warn(LOGTAG, "Can't have null keys in the properties of trackMap!");
            }
        }

    }

    void track(String eventName, JSONObject properties, boolean isInternal) {
        // SDK-built startup, lifecycle and crash events pass true here, while map-based and view
        // events pass false.
        messages.send(new AnalyticsMessages.EventDescription(System.currentTimeMillis(), currentAppId(), eventName, properties, isInternal));
    }

    void setSocketFactory(SSLSocketFactory factory) {
        config.setSocketFactory(factory);
    }

    void setUtm() {
        // The false flag marks the startup update; startSession sends the same description with
        // true.
        messages.send(new AnalyticsMessages.SetUtmDescription(System.currentTimeMillis(), currentAppId(), false));
    }

    // A new session: the worker opens it in storage and re-sends device info.
    void startSession() {
        messages.send(new AnalyticsMessages.SetUtmDescription(System.currentTimeMillis(), currentAppId(), true));
    }

    void trackOpenView(String viewName) {
        try {
            // Null or empty view names are ignored, and trackExitView applies the same rule.
            if (null != viewName) {
                if (!viewName.isEmpty()) {
                    JSONObject properties = new JSONObject();
                    properties.put("targetName", viewName);
                    track("open_mobile_view", properties, false);
                }
            }
        } catch (JSONException e) {
            ;
        }
    }

    void sendGetuiNotification(String eventType, String data) {
        // The cast selects the String overload, since a bare null would be ambiguous against the
        // byte[] one.
        sendGetuiNotification(eventType, data, (String) null);
    }

    void trackDeviceInfo() {
        messages.send(new AnalyticsMessages.DeviceInfoDescription(System.currentTimeMillis(), currentAppId()));
    }

    void trackExitView(String viewName) {
        try {
            if (null != viewName) {
                if (!viewName.isEmpty()) {
                    JSONObject properties = new JSONObject();
                    properties.put("targetName", viewName);
                    track("exit_mobile_view", properties, false);
                }
            }
        } catch (JSONException e) {
            ;
        }
    }

    void setIdentity(String type, String value) {
        if (null != type) {
            // A type over 64 chars or a value over 128 rejects the whole call with a warning; for
            // example, a 65-char type sends nothing. A null type or value skips its check and is
            // sent as is.
            if (type.length() > 64) {
                SdkLog.warn(LOGTAG, "The length of identityType can't exceed 64!");
                return;
            }
        }

        if (null != value) {
            if (value.length() > 128) {
                SdkLog.warn(LOGTAG, "The length of identityValue can't exceed 128!");
                return;
            }
        }

        messages.send(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), currentAppId(), type, value));
    }

    JalriRoSDK.JalriRoIdentity getIdentity() {
        JalriRoSDK.JalriRoIdentity identity = storage.getIdentity();
        String theType = identity.getType();
        String theValue = identity.getValue();

        // Assumes storage returns non-null strings. An identity with either part empty is reported
        // as none.
        if (theType.isEmpty() || theValue.isEmpty()) {
            identity = null;
        }

        return identity;
    }

    void setGetuiPushInfo(String pushId) {
        setPushInfo("getui", pushId);
    }

    void reset(String appId, String endpoint) {
        // The flush is queued with the old app id, because currentAppId is read before updateAppId
        // switches it.
        flush();

        String[] oldAppId = config.updateAppId(appId, endpoint);
        if (oldAppId == null) {
            SdkLog.info(LOGTAG, "Reject reset with invalid appId(" + appId + ") or invalid endpoint(" + endpoint + ") or same appId!");
        } else {
            SdkLog.info(LOGTAG, "Reset with appId(" + appId + ") and endpoint(" + endpoint + ")! old appId: " + oldAppId[0] + ", old endpoint: " + oldAppId[1]);
            // Only an accepted switch regenerates the device hash, drops cached device info and
            // queues an identity clear with the extra true flag. A rejected switch leaves just the
            // flush.
            storage.updateDeviceHash();
            storage.clearDeviceInfo();

            messages.send(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), currentAppId(), null, null, true));
        }
    }

    void flush() {
        messages.send(new AnalyticsMessages.FlushDescription(System.currentTimeMillis(), currentAppId()));
    }

    void clearIdentity() {
        // Uses the same flush-then-clear order as reset, but without the true flag and without
        // touching device state.
        flush();
        messages.send(new AnalyticsMessages.SetIdentityDescription(System.currentTimeMillis(), currentAppId(), null, null));
    }

    void flushPending() {
        flush();
    }

    boolean isForeground() {
        // False below API 14 or when no callbacks were registered; otherwise the answer comes from
        // the callbacks.
        return Build.VERSION.SDK_INT >= 14 && null != lifecycleCallbacks ? lifecycleCallbacks.isForeground() : false;
    }

    Context getContext() {
        return context;
    }

    SdkConfig getConfig() {
        return config;
    }

    SpfStorage getStorage() {
        return storage;
    }

    private static final String LOGTAG = "JalriRoSDK.Core";
}
