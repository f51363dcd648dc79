/*
 * Watches the main thread from a daemon thread started in onCreate. Each round posts a runnable
 * that stores its round number in answered, sleeps for TIMEOUT, and then checks whether the main
 * thread ran it. The volatile running and answered fields are the only state shared between the
 * threads. onDestroy clears running and interrupts the sleep to end the loop.
 */
package cn.lorrolor.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.lorrolor.manager.SDKCoreManager;

/**
 * ANR监控（客服端 init4app 启动）：后台线程每隔一段时间向主线程投递一个任务，若主线程在
 * TIMEOUT 内没有执行它，视为ANR，交给 SDKCoreManager.handleANR()（即宿主设置的 NANRErrorListener）。
 * One report per hang: the next one only after the main thread has answered again.
 */
public class ANRService extends Service {

    /**
     * Milliseconds per round, so a hang is noticed roughly 5 to 10 seconds after it begins.
     */
    private static final long TIMEOUT = 5000;

    private volatile boolean running;
    private volatile long answered;
    private Thread watchdog;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        final Handler main = new Handler(Looper.getMainLooper());
        watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                // Records that the current hang has already been reported; an answered round
                // clears it.
                long asked = 0;
                boolean reported = false;
                while (running) {
                    asked++;
                    // Each round has its own number. If round 3 goes unanswered while answered
                    // still holds 2, a report is made.
                    final long tick = asked;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            answered = tick;
                        }
                    });
                    try {
                        Thread.sleep(TIMEOUT);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (answered >= tick) {
                        reported = false;
                    } else if (!reported && running) {
                        reported = true;
                        try {
                            SDKCoreManager.getInstance().handleANR();
                        } catch (Exception e) {
                            // no NANRErrorListener set by the host
                        }
                    }
                }
            }
        }, "NtANRWatchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the system does not recreate the service after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (watchdog != null) {
            watchdog.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }
}
