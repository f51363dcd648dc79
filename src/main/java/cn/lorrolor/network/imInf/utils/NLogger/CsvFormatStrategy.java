/*
 * Builds one CSV line per message: epoch millis, formatted time, level name, full tag, then the
 * message with its line breaks flattened. The line goes to the LogStrategy, which is a
 * DiskLogStrategy when the builder gives none.
 */
package cn.lorrolor.network.imInf.utils.NLogger;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Disk layout: one CSV line a message, "millis,date,level,tag,message" (new lines in the
 * message become " <br> "), written by a DiskLogStrategy unless another strategy is given.
 */
public class CsvFormatStrategy implements FormatStrategy {

    private static final String SEPARATOR = ",";

    private final LogStrategy logStrategy;
    private final String tag;

    private CsvFormatStrategy(Builder builder) {
        logStrategy = builder.logStrategy != null ? builder.logStrategy : new DiskLogStrategy();
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        // An empty or null one-shot tag keeps the base tag; otherwise the two join with a dash,
        // e.g. NLogger plus IMCC gives NLogger-IMCC.
        String fullTag = onceOnlyTag == null || onceOnlyTag.length() == 0 ? tag : tag + "-" + onceOnlyTag;
        Date now = new Date();
        StringBuilder line = new StringBuilder();
        line.append(now.getTime()).append(SEPARATOR);
        // A new SimpleDateFormat per call, since its instances hold mutable state and this method
        // may run on any logging thread.
        line.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US).format(now)).append(SEPARATOR);
        line.append(level(priority)).append(SEPARATOR);
        line.append(fullTag).append(SEPARATOR);
        // CRLF is replaced before LF so it yields one marker: a\r\nb\nc becomes a <br> b <br> c,
        // while a lone \r is kept.
        line.append(String.valueOf(message).replace("\r\n", " <br> ").replace("\n", " <br> "));
        logStrategy.log(priority, fullTag, line.toString());
    }

    private static String level(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            // Priorities outside the android.util.Log constants are written as UNKNOWN.
            default:
                return "UNKNOWN";
        }
    }

    public static class Builder {
        private LogStrategy logStrategy;
        private String tag = "NLogger";

        private Builder() {
        }

        public Builder tag(String val) {
            tag = val;
            return this;
        }

        public CsvFormatStrategy build() {
            return new CsvFormatStrategy(this);
        }
    }
}
