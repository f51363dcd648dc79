package cn.lorrolor.network.imInf.utils.NLogger;

/**
 * Lays a log line out and hands it to a LogStrategy.
 */
public interface FormatStrategy {

    /**
     * tag is the one-shot tag, null or empty when none was set.
     */
    void log(int priority, String tag, String message);
}
