/*
 * Holds NLogger's shared adapter list and a per-thread tag. t stores the tag, and the next log
 * call on that thread reads and clears it. That call formats the message once and gives it to
 * every adapter whose isLoggable accepts it. With no adapters, nothing is stored or formatted.
 */
package cn.lorrolor.network.imInf.utils.NLogger;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * What NLogger.t(tag) returns: formats a message (String.format with the args) and hands it, with
 * the one-shot tag, to each log adapter.
 */
public class Printer {

    private final List<LogAdapter> logAdapters;
    private final ThreadLocal<String> localTag = new ThreadLocal<String>();

    Printer(List<LogAdapter> logAdapters) {
        this.logAdapters = logAdapters;
    }

    Printer t(String tag) {
        // The tag is not stored while no adapter exists, so a t call with logging off leaves
        // nothing behind on the thread.
        if (tag != null && !logAdapters.isEmpty()) {
            localTag.set(tag);
        }
        return this;
    }

    public void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    /**
     * Pretty-prints a JSON object or array; anything else is logged as it came.
     */
    public void json(String json) {
        if (logAdapters.isEmpty()) {
            localTag.remove();
            return;
        }
        if (json == null || json.trim().length() == 0) {
            d("Empty/Null json content");
            return;
        }
        String text = json.trim();
        try {
            if (text.startsWith("{")) {
                // Passed with no args, so a percent sign inside the JSON is printed as is rather
                // than read as a format.
                d(new JSONObject(text).toString(2));
                return;
            }
            if (text.startsWith("[")) {
                d(new JSONArray(text).toString(2));
                return;
            }
        } catch (JSONException e) {
            // not JSON after all: logged below as it is
        }
        // Reached both for text that is not an object or array and for text that starts like one
        // but fails to parse.
        e("Invalid Json: %s", json);
    }

    private void log(int priority, String message, Object... args) {
        String tag = localTag.get();
        // Cleared before the empty check, so a tag never leaks into a later call on the same
        // thread.
        localTag.remove();
        if (logAdapters.isEmpty()) {
            return;
        }
        String text = format(message, args);
        for (LogAdapter adapter : logAdapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.log(priority, tag, text);
            }
        }
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            message = "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            // Mismatched specifiers fall back to the raw text plus the args, e.g. a %d with the
            // arg x gives a %d [x].
            return message + " " + Arrays.toString(args);
        }
    }
}
