package cn.lorrolor.Cockroach;

/**
 * 崩溃拦截（Cockroach）的卸载入口。
 * The SDK calls only uninstall() (ChatActivity.onDestroy) and never installs the crash guard, so
 * no handler or guarded main loop is ever in place and there is nothing to restore.
 */
public final class Cockroach {

    private Cockroach() {
    }

    /**
     * Has no effect and may be called any number of times; it touches no state.
     */
    public static void uninstall() {
        // nothing was installed
    }
}
