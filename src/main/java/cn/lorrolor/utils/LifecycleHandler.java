/*
 * Counts Activity start and stop callbacks in two static counters. The app counts as in the
 * foreground while more starts than stops have been seen. The single instance only feeds the
 * counters, and isApplicationInForeground reads them.
 */
package cn.lorrolor.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 前后台判断：统计可见(started)的Activity数量，有一个可见即为前台。
 * Registered on the Application by SDKCoreManager.init.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final LifecycleHandler instance = new LifecycleHandler();

    /**
     * Both counters only grow; their difference is the number of started activities. For example,
     * 3 starts and 2 stops leaves one visible.
     */
    private static int started;
    private static int stopped;

    private LifecycleHandler() {
    }

    public static LifecycleHandler get() {
        return instance;
    }

    public static boolean isApplicationInForeground() {
        return started > stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
