/*
 * Provides one shared fixed pool of five threads, created lazily, and hands out new single-thread
 * schedulers on request. The holder class creates the instance lazily, and readResolve returns
 * that same instance. closeThread shuts the pool down and clears the field, so the next getThread
 * call builds a new pool.
 */
package cn.lorrolor.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class NtThreadPools {
    ExecutorService mES = null;

    private NtThreadPools() {
    }

    public static NtThreadPools getInstance() {
        return NtThreadPoolsFactory.instance;
    }


    /**
     * The JVM loads this holder on the first getInstance call, and class loading makes creating
     * the instance thread-safe.
     */
    private static class NtThreadPoolsFactory {
        private static NtThreadPools instance = new NtThreadPools();
    }

    // 反序列化时保持单例
    public Object readResolve() {
        return getInstance();
    }

    // 获取线程池
    public ExecutorService getThread() {
        if (mES == null) {
            mES = Executors.newFixedThreadPool(5);
            return mES;
        } else {
            return mES;
        }

    }

    // 获取延迟的线程池(单一线程)
    public ScheduledExecutorService getThreadDelay() {
        // Each call returns a new executor, so the caller owns it and must shut it down.
        return Executors.newSingleThreadScheduledExecutor();
    }

    // 关闭线程池
    public void closeThread() {
        if (mES != null) {
            // shutdown lets queued tasks finish but accepts no new ones.
            mES.shutdown();
            mES = null;
        }
    }

}
