package cn.lorrolor.network.imInf.utils.NLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK日志入口。
 * NLogger.t("标签").i("格式 %s", arg) logs through every registered LogAdapter; with no adapter
 * (debug off) nothing is formatted or printed. Adapters are set by XNSDKUICore.enableDebug.
 */
public final class NLogger {

    /**
     * Copy-on-write, so adapters can be added or cleared while other threads are logging.
     */
    private static final List<LogAdapter> logAdapters = new CopyOnWriteArrayList<LogAdapter>();
    private static final Printer printer = new Printer(logAdapters);

    private NLogger() {
    }

    /**
     * Null is ignored; adding the same adapter twice makes every line appear twice.
     */
    public static void addLogAdapter(LogAdapter adapter) {
        if (adapter != null) {
            logAdapters.add(adapter);
        }
    }

    public static void clearLogAdapters() {
        logAdapters.clear();
    }

    /**
     * Sets a tag for the next log call of this thread only.
     */
    public static Printer t(String tag) {
        // The tag is kept only while some adapter exists, and the next i, w or e call on this
        // thread consumes it.
        return printer.t(tag);
    }

    public static void i(String message, Object... args) {
        printer.i(message, args);
    }

    public static void w(String message, Object... args) {
        printer.w(message, args);
    }

    public static void e(String message, Object... args) {
        printer.e(message, args);
    }
}
