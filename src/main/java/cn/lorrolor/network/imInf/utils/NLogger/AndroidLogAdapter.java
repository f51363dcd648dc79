package cn.lorrolor.network.imInf.utils.NLogger;

/**
 * Logcat adapter: every line goes through its format strategy (by default a PrettyFormatStrategy,
 * which prints with android.util.Log).
 */
public class AndroidLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    private AndroidLogAdapter(FormatStrategy formatStrategy) {
        // A null strategy falls back to the default logcat layout, so formatStrategy is never
        // null.
        this.formatStrategy = formatStrategy != null ? formatStrategy : PrettyFormatStrategy.newBuilder().build();
    }

    public static AndroidLogAdapter getInstance(FormatStrategy formatStrategy) {
        return new AndroidLogAdapter(formatStrategy);
    }

    @Override
    public boolean isLoggable(int priority, String tag) {
        // Every priority and tag passes; logging is switched by adding or clearing adapters.
        return true;
    }

    @Override
    public void log(int priority, String tag, String message) {
        formatStrategy.log(priority, tag, message);
    }
}
