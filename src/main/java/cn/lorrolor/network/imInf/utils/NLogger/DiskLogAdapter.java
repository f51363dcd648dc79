package cn.lorrolor.network.imInf.utils.NLogger;

/**
 * Disk adapter: every line goes through its format strategy (by default a CsvFormatStrategy,
 * which appends to a file).
 */
public class DiskLogAdapter implements LogAdapter {

    private final FormatStrategy formatStrategy;

    private DiskLogAdapter(FormatStrategy formatStrategy) {
        // A null strategy falls back to the default CSV layout on disk, so formatStrategy is never
        // null.
        this.formatStrategy = formatStrategy != null ? formatStrategy : CsvFormatStrategy.newBuilder().build();
    }

    public static DiskLogAdapter getInstance(FormatStrategy formatStrategy) {
        return new DiskLogAdapter(formatStrategy);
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
