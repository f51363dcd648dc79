package cn.lorrolor.network.imInf.utils.NLogger;

/**
 * Writes formatted log lines somewhere (logcat, a file).
 */
public interface LogStrategy {

    /**
     * tag is already the full tag; message is a finished line.
     */
    void log(int priority, String tag, String message);
}
