package cn.lorrolor.network.imInf.utils.NLogger;

/**
 * A destination of NLogger lines (logcat, disk).
 */
public interface LogAdapter {

    /**
     * Checked by Printer before each log call; false skips this adapter for that line.
     */
    boolean isLoggable(int priority, String tag);

    void log(int priority, String tag, String message);
}
