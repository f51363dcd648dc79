/*
 * Turns one log call into several logcat lines: an optional thread-name line, up to methodCount
 * caller frames taken from a fresh stack trace, then the message split on newlines and cut into
 * 4000-character chunks. Each line goes separately to the LogStrategy, by default Log.println,
 * under the same tag.
 */
package cn.lorrolor.network.imInf.utils.NLogger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logcat layout: optional thread line, the calling methods, then the message, one logcat line per
 * text line (long lines cut to fit logcat). Tag = global tag, or "global-tag" with a one-shot tag.
 */
public class PrettyFormatStrategy implements FormatStrategy {

    /** logcat drops what is beyond ~4 KB per entry */
    private static final int CHUNK_SIZE = 4000;

    private final boolean showThreadInfo;
    private final int methodCount;
    private final LogStrategy logStrategy;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        showThreadInfo = builder.showThreadInfo;
        methodCount = builder.methodCount;
        logStrategy = builder.logStrategy != null ? builder.logStrategy : new LogStrategy() {
            @Override
            public void log(int priority, String tag, String message) {
                Log.println(priority, tag, message);
            }
        };
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public void log(int priority, String onceOnlyTag, String message) {
        String fullTag = onceOnlyTag == null || onceOnlyTag.length() == 0 ? tag : tag + "-" + onceOnlyTag;
        List<String> lines = new ArrayList<String>();
        if (showThreadInfo) {
            lines.add("Thread: " + Thread.currentThread().getName());
        }
        // A methodCount of zero or less skips the stack trace entirely.
        if (methodCount > 0) {
            addCallers(lines);
        }
        // split drops trailing empty pieces, so a\n\n yields only a, while an empty message still
        // yields one empty line.
        for (String line : String.valueOf(message).split("\n")) {
            // The start == 0 term lets an empty line emit one empty chunk. A 9000-character line
            // gives chunks 0-4000, 4000-8000 and 8000-9000.
            for (int start = 0; start < line.length() || start == 0; start += CHUNK_SIZE) {
                lines.add(line.substring(start, Math.min(line.length(), start + CHUNK_SIZE)));
            }
        }
        for (String line : lines) {
            logStrategy.log(priority, fullTag, line);
        }
    }

    /** The innermost methodCount frames outside the logger itself. */
    private void addCallers(List<String> lines) {
        // Frame zero is this method, and every frame in the logger package is skipped, so the
        // first kept frame is the innermost caller outside the logger.
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String loggerPackage = NLogger.class.getPackage().getName() + ".";
        int added = 0;
        for (StackTraceElement element : trace) {
            if (added >= methodCount) {
                break;
            }
            String className = element.getClassName();
            // Matching on the package name plus a dot also skips subpackages, but not a sibling
            // package whose name merely starts the same.
            if (className.startsWith(loggerPackage)) {
                continue;
            }
            // The first kept frame is marked with at, and later ones are indented under it.
            lines.add((added == 0 ? "at " : "   ") + element.toString());
            added++;
        }
    }

    public static class Builder {
        private boolean showThreadInfo = true;
        private int methodCount = 2;
        private LogStrategy logStrategy;
        private String tag = "NLogger";

        private Builder() {
        }

        public Builder showThreadInfo(boolean val) {
            showThreadInfo = val;
            return this;
        }

        public Builder methodCount(int val) {
            methodCount = val;
            return this;
        }

        public Builder logStrategy(LogStrategy val) {
            logStrategy = val;
            return this;
        }

        public Builder tag(String val) {
            tag = val;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
