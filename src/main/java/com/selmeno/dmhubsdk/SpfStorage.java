package com.selmeno.dmhubsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-install state of the SDK in SharedPreferences: first-launch flag, identity, device hash,
 * the last device and push payloads the server accepted, session counters, app version and the
 * last background time.
 */
class SpfStorage {

    /**
     * The first call fixes the instance, so the context and config of every later call are
     * ignored; updateDeviceHash and needsPushRegistration always use the first caller's config.
     */
    private static SpfStorage instance;
    private static final Object lock = new Object();

    private final SharedPreferences prefs;
    private final SdkConfig config;

    private SpfStorage(Context context, SdkConfig config) {
        // Every key below lives in this one private file; renaming it starts every install over
        // with no identity, hash, sessions or saved payloads.
        this.prefs = context.getSharedPreferences("com.selmeno.dmhubsdk.storage", Context.MODE_PRIVATE);
        this.config = config;
    }

    static SpfStorage getInstance(Context context, SdkConfig config) {
        synchronized (lock) {
            if (null == instance) {
                instance = new SpfStorage(context, config);
            }
            return instance;
        }
    }

    /**
     * A genuine first launch: the flag was never set and no database is left from an older run.
     */
    boolean shouldReportInstall(boolean dbFileExists) {
        // Both must hold, so an install that already has a database is not reported again even
        // when this flag is missing.
        return !prefs.getBoolean("firstLaunchDone", false) && !dbFileExists;
    }

    void markFirstLaunchDone() {
        prefs.edit().putBoolean("firstLaunchDone", true).apply();
    }

    /**
     * A new object on each call, with "" for an unset part.
     */
    JalriRoSDK.JalriRoIdentity getIdentity() {
        return new JalriRoSDK.JalriRoIdentity(prefs.getString("identityType", ""), prefs.getString("identityValue", ""));
    }

    /**
     * Stores the pair (null as ""); returns the new identity when it changed, else null.
     */
    synchronized JalriRoSDK.JalriRoIdentity updateIdentity(String type, String value) {
        // Null and "" are stored alike, so passing null after "" (or the reverse) counts as no
        // change and returns null.
        String newType = null == type ? "" : type;
        String newValue = null == value ? "" : value;
        JalriRoSDK.JalriRoIdentity old = getIdentity();
        if (old.getType().equals(newType) && old.getValue().equals(newValue)) {
            return null;
        }
        prefs.edit().putString("identityType", newType).putString("identityValue", newValue).apply();
        return new JalriRoSDK.JalriRoIdentity(newType, newValue);
    }

    /**
     * Recomputes the device hash for this device and app id; returns it only when it changed.
     */
    synchronized String updateDeviceHash() {
        // The hash hangs on the fingerprint, the "|" and the app id; changing any of them yields a
        // new hash, and with it a new prefix for the session id, token and stamp.
        String hash = String.valueOf(Hash.hashString(DeviceUtils.getDeviceFingerprint() + "|" + config.getAppId()));
        if (hash.equals(getHash())) {
            return null;
        }
        prefs.edit().putString("hash", hash).apply();
        return hash;
    }

    String getHash() {
        return prefs.getString("hash", null);
    }

    void clearDeviceInfo() {
        prefs.edit().remove("deviceInfo").apply();
    }

    /**
     * Compares the device map and the current identity with the saved payload (its "utm" left
     * out); true when nothing is saved or anything differs.
     */
    boolean isDeviceInfoChanged(Map<String, String> deviceInfo) {
        String saved = prefs.getString("deviceInfo", null);
        if (null == saved) {
            return true;
        }
        try {
            JSONObject current = new JSONObject(deviceInfo);
            JalriRoSDK.JalriRoIdentity identity = getIdentity();
            // A half-set identity counts as none, so a saved payload built differently would
            // report a change on every call.
            if (!identity.getType().isEmpty() && !identity.getValue().isEmpty()) {
                current.put("identityType", identity.getType());
                current.put("identityValue", identity.getValue());
            }
            JSONObject old = new JSONObject(saved);
            // "utm" is dropped only from the saved side, so a "utm" key in deviceInfo would make
            // every compare report a change.
            old.remove("utm");
            // Both sides go through toMap, so key order does not matter and a number equals its
            // text: {"v":1} matches {"v":"1"}.
            return !toMap(old).equals(toMap(current));
        } catch (JSONException e) {
            // An unreadable saved payload counts as changed, so the next save overwrites it.
            return true;
        }
    }

    void saveDeviceInfo(JSONObject deviceInfo) {
        prefs.edit().putString("deviceInfo", deviceInfo.toString()).apply();
    }

    String getSessionId() {
        long current = prefs.getLong("sessionCurrent", 0L);
        // Zero means no session has started yet; an example id is the hash and the start time
        // joined by a dot, "h.250".
        return current == 0L ? null : getHash() + "." + current;
    }

    /**
     * Opens a new session: the current start becomes the previous one and the count goes up.
     */
    synchronized void startSession(long timeStamp) {
        // The first session copies its own start into both first and previous. After starts at 100
        // and 250: first 100, previous 100, current 250, count 2, hits 1.
        long current = prefs.getLong("sessionCurrent", 0L);
        prefs.edit()
                .putLong("sessionFirst", prefs.getLong("sessionFirst", timeStamp))
                .putLong("sessionPrevious", current == 0L ? timeStamp : current)
                .putLong("sessionCurrent", timeStamp)
                .putLong("sessionLast", timeStamp)
                .putInt("sessionCount", prefs.getInt("sessionCount", 0) + 1)
                .putInt("sessionHits", 1)
                .apply();
    }

    /**
     * Keeps the session and marks activity in it.
     */
    synchronized void advanceSession(long timeStamp) {
        prefs.edit()
                .putLong("sessionLast", timeStamp)
                .putInt("sessionHits", prefs.getInt("sessionHits", 0) + 1)
                .apply();
    }

    /**
     * Visitor text: hash.first.previous.current.count, or null before the first session.
     */
    String getToken() {
        if (0L == prefs.getLong("sessionCurrent", 0L)) {
            return null;
        }
        // The token after starts at 100 and 250 is "h.100.100.250.2".
        return getHash() + "." + prefs.getLong("sessionFirst", 0L) + "." + prefs.getLong("sessionPrevious", 0L)
                + "." + prefs.getLong("sessionCurrent", 0L) + "." + prefs.getInt("sessionCount", 0);
    }

    /**
     * Session text: hash.hits.current, or null before the first session.
     */
    String getStamp() {
        if (0L == prefs.getLong("sessionCurrent", 0L)) {
            return null;
        }
        return getHash() + "." + prefs.getInt("sessionHits", 0) + "." + prefs.getLong("sessionCurrent", 0L);
    }

    /**
     * Stores the app version; returns the previous {name, code} only when a different one was
     * stored, else null.
     */
    synchronized String[] updateStoredPair(String versionName, Integer versionCode) {
        String name = null == versionName ? "" : versionName;
        int code = null == versionCode ? 0 : versionCode;
        // The key's presence, not its value, tells a first store from a stored code of 0.
        boolean stored = prefs.contains("versionCode");
        String oldName = prefs.getString("versionName", "");
        int oldCode = prefs.getInt("versionCode", 0);
        if (stored && oldName.equals(name) && oldCode == code) {
            return null;
        }
        prefs.edit().putString("versionName", name).putInt("versionCode", code).apply();
        // On the first store the old pair is never returned, so a fresh install is not reported as
        // an update. Stored "1.0"/3, then called with "1.1"/4, it returns {"1.0", "3"}.
        return stored ? new String[] { oldName, String.valueOf(oldCode) } : null;
    }

    String getPushId(String provider) {
        return prefs.getString("pushId." + provider, null);
    }

    void savePushId(String provider, String pushId) {
        prefs.edit().putString("pushId." + provider, pushId).apply();
    }

    /**
     * True when the push id, the app key or the identity differs from the accepted payload.
     */
    boolean needsPushRegistration(String provider) {
        String saved = prefs.getString("pushPayload." + provider, null);
        if (null == saved) {
            return true;
        }
        try {
            JSONObject old = new JSONObject(saved);
            JalriRoSDK.JalriRoIdentity identity = getIdentity();
            boolean hasIdentity = !identity.getType().isEmpty() && !identity.getValue().isEmpty();
            String pushId = getPushId(provider);
            String appKey = config.getPushAppKey(provider);
            // optString gives "" for a missing key, and a null push id or app key is compared as
            // "", so an absent value on both sides matches.
            return !old.optString("pushId").equals(null == pushId ? "" : pushId)
                    || !old.optString("appKey").equals(null == appKey ? "" : appKey)
                    || !old.optString("identityType").equals(hasIdentity ? identity.getType() : "")
                    || !old.optString("identityValue").equals(hasIdentity ? identity.getValue() : "");
        } catch (JSONException e) {
            return true;
        }
    }

    void savePushPayload(String provider, JSONObject payload) {
        prefs.edit().putString("pushPayload." + provider, payload.toString()).apply();
    }

    long getLastPauseTime() {
        return prefs.getLong("lastPauseTime", 0L);
    }

    void setLastPauseTime(long timeMillis) {
        prefs.edit().putLong("lastPauseTime", timeMillis).apply();
    }

    private static Map<String, String> toMap(JSONObject json) {
        // Values pass through optString, so nested objects and numbers compare by their text.
        Map<String, String> map = new TreeMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
