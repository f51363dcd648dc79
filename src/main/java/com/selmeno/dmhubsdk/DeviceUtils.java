package com.selmeno.dmhubsdk;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Process and device helpers that need no Context, plus the campaign-tag key of push payloads.
 * A tag key is "dm_" + targetId + "_" + flag + "_" + batchId, where flag "0" marks a click.
 */
class DeviceUtils {

    private static final String CLIENT_KEY_PREFIX = "dm_";

    private DeviceUtils() {
    }

    /**
     * Name of the current process, or null when it can't be read.
     */
    static String getProcessName() {
        // Application.getProcessName exists from API 28 onward.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            // cmdline is NUL-separated, and the name ends at the first NUL. Names longer than 256
            // bytes are cut off. An empty read gives n = -1 and returns null.
            byte[] buffer = new byte[256];
            int n = in.read(buffer);
            int end = 0;
            while (end < n && buffer[end] != 0) {
                end++;
            }
            return end > 0 ? new String(buffer, 0, end, "UTF-8").trim() : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Stable text for this device, from the build properties.
     */
    static String getDeviceFingerprint() {
        // Fields are joined with "|". A null field appears as "null".
        return Build.FINGERPRINT + "|" + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL
                + "|" + Build.BOARD + "|" + Build.HARDWARE;
    }

    static String formatTimestamp(long timeMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // offset has no colon, for example "+0800".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(timeMillis));
    }

    /**
     * The payload key that carries the campaign tag, or null; only a key that splits into three
     * tokens is returned.
     */
    static String findClientKey(JSONObject payload) {
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The split limit is 3, so this means exactly three tokens. For example, "dm_12_0_b_x"
            // gives "12", "0", "b_x", and "dm_12_0" is skipped.
            if (key.startsWith(CLIENT_KEY_PREFIX) && splitKey(key).size() >= 3) {
                return key;
            }
        }
        return null;
    }

    /**
     * The tokens of a tag key without its prefix: targetId, flag, batchId.
     */
    static List<String> splitKey(String key) {
        // Keys without the prefix are split as they are.
        String body = key.startsWith(CLIENT_KEY_PREFIX) ? key.substring(CLIENT_KEY_PREFIX.length()) : key;
        return new ArrayList<String>(Arrays.asList(body.split("_", 3)));
    }
}
