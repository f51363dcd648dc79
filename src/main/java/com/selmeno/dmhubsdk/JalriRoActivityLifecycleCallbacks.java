/*
 * Turns activity resume and pause callbacks into app-level foreground and background changes and
 * session boundaries for the core. A pause schedules a main-thread task 500 ms later; unless a
 * resume cancels it, that task marks the app as backgrounded, stores the pause time, reports the
 * foreground duration when it lies within the configured bounds, and flushes. A resume after such
 * a background period compares the stored pause time with now, and once the gap reaches the
 * maximum background duration it flushes pending data and starts a new session. The session
 * timestamps are static, so every instance shares them.
 */
package com.selmeno.dmhubsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class JalriRoActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static Long sessionStartTime = null;
    private static Long lastSeenTime = null;

    private boolean paused;
    private boolean foreground = true;
    private Runnable pauseTask;

    private final JalriRoCore core;
    private final SdkConfig config;

    private Handler handler = new Handler(Looper.getMainLooper());

    JalriRoActivityLifecycleCallbacks(JalriRoCore core) {
        this.core = core;
        this.config = this.core.getConfig();

        if (sessionStartTime == null) {
            sessionStartTime = System.currentTimeMillis();
        }

        // Only the first instance in the process starts a session here, because lastSeenTime stays
        // non-null afterwards.
        if (lastSeenTime == null) {
            lastSeenTime = this.core.getStorage().getLastPauseTime();
            this.core.startSession();
        }
    }

    boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Intentionally empty
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Intentionally empty
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;

        // Captured before foreground is reset, because only a resume that follows a completed
        // background change may open a new session.
        final boolean wasBackgrounded = !foreground;
        foreground = true;

        if (pauseTask != null) {
            handler.removeCallbacks(pauseTask);
        }

        if (wasBackgrounded) {
            // Example: paused at 10,000 ms and resumed at 45,000 ms gives a 35,000 ms gap, which
            // starts a new session with a 30,000 ms maximum but not with a 60,000 ms one.
            sessionStartTime = System.currentTimeMillis();
            lastSeenTime = core.getStorage().getLastPauseTime();

            // A new session starts once the app was in the background longer than the timeout
            if (sessionStartTime - lastSeenTime >= config.getMaximumBackgroundDuration()) {
                core.flushPending();

                core.startSession();

                // Push info for both providers is re-sent before the new session-start event is tracked.
                core.setPushInfo("both", null);
                core.trackOpenApp();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        if (pauseTask != null) {
            handler.removeCallbacks(pauseTask);
        }
        // Going to the background is only handled if no activity resumes within 500 ms
        handler.postDelayed(pauseTask = new Runnable() {
            @Override
            public void run() {
                if (foreground && paused) {
                    foreground = false;

                    long now = System.currentTimeMillis();
                    core.getStorage().setLastPauseTime(now);

                    // Counted from the last return to the foreground or from the first
                    // construction, because the resume path resets sessionStartTime even when no
                    // new session starts.
                    final long sessionDuration = now - sessionStartTime;
                    if (sessionDuration >= config.getMinimumActiveDuration() && sessionDuration < config.getActiveTimeoutDuration()) {
                        core.trackResignActive(sessionDuration);
                    }

                    core.flush();
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Intentionally empty
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Intentionally empty
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Intentionally empty
    }
}
