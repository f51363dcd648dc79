/*
 * Runs registered Runnables, each on its own interval, from one shared java.util.Timer that ticks
 * every second. addRunable schedules the tick through init and stores each interval with a
 * last-run time of 0. On each tick, oneTimerRun runs the entries whose time since their last run
 * exceeds their interval. removeRunable cancels the tick once no entry remains, and a later
 * addRunable schedules it again; every runnable runs on the Timer's single thread, so a slow one
 * delays the others.
 */
package cn.lorrolor.network.imInf.utils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局定时器
 */
public class GlobalTimer {
    private static final long ONE_TIMER_INTERVAL = 1000; // 1s,定时触发一次
    private Timer _oneTimer = new Timer();
    /**
     * Null means no tick is scheduled; init and destroy use it as their flag.
     */
    private TimerTask timerTask = null;
    private Map<Runnable, Long> _runnablelists = new ConcurrentHashMap<Runnable, Long>();
    /**
     * Runnable to the start time of its last run in ms, where 0 means it has never run, so the
     * first tick runs it at once.
     */
    private Map<Runnable, Long> _runlasttimelists = new ConcurrentHashMap<Runnable, Long>();

    private static class GlobalTimerFactory {
        private static GlobalTimer timer = new GlobalTimer();
    }

    private GlobalTimer() {

    }

    public static GlobalTimer getInstance() {
        return GlobalTimerFactory.timer;
    }

    public void init() {
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    oneTimerRun();
                }
            };

            // Fixed-delay schedule, so the first tick comes one second after init. destroy cancels
            // only the task and leaves the Timer usable, so a new task can be scheduled here
            // later.
            _oneTimer.schedule(timerTask, ONE_TIMER_INTERVAL, ONE_TIMER_INTERVAL);
        }
    }

    public void destroy() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    public void addRunable(Runnable r, long timeinterval) {
        try {
            init();
            if ((r != null) && (timeinterval > 0)) {
                // The stored Long is unboxed against the primitive, so the comparison is numeric.
                // Re-adding with the same interval keeps the last-run time; a new interval resets
                // it so the runnable runs on the next tick.
                if (!_runnablelists.containsKey(r) || (_runnablelists.get(r) != timeinterval)) {
                    _runnablelists.put(r, timeinterval);
                    _runlasttimelists.put(r, (long)0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean containsRunnable(Runnable r) {
        return _runlasttimelists.containsKey(r);
    }

    public void removeRunable(Runnable r) {
        try {
            if (r != null) {
                if (_runnablelists.containsKey(r)) {
                    _runnablelists.remove(r);
                    if (_runlasttimelists.containsKey(r)) {
                        _runlasttimelists.remove(r);
                    }

                    if (_runnablelists.size() == 0) {
                        destroy();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void oneTimerRun() {
        // One try covers the whole pass, so an exception from a runnable ends this tick's loop and
        // skips later entries until the next tick; the task keeps running.
        try {
            if (_runnablelists != null) {
                if (_runnablelists.size() > 0) {
                    long now = System.currentTimeMillis();
                    for (Runnable r : _runnablelists.keySet()) {
                        if (r != null) {
                            Long timeinterval = _runnablelists.get(r);
                            if (timeinterval != null) {
                                Long last = _runlasttimelists.get(r);
                                // The comparison is strict: with a 3000 ms interval, a run at tick
                                // time t leaves a gap of about 3000 at t+3000, which may not count
                                // as due, so the next run typically falls at t+4000. A null last
                                // time, from an entry removed mid-tick, counts as due.
                                if ((last == null) || ((now - last) > timeinterval)) {
                                    _runlasttimelists.put(r, now);
                                    r.run();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
