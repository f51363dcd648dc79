/*
 * Runs callbacks after a delay or at fixed intervals on a Handler, and gates repeated actions
 * within a time window. One-shot methods share myTimer and mListener, and the interval methods
 * share the counter, limit and interval listener. cancel resets these together, and myTimer calls
 * cancel when it fires.
 */
package cn.lorrolor.utils.common;

import android.content.Context;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 计时器
 */
public class XNTimer {

    private OnTimeEndListener mListener;
    /**
     * True from the start of a doOnceTime or doInTime window until myTimer fires or doInTime is
     * called again.
     */
    private boolean inTime = false;

    /**
     * The no-argument Handler binds to the creating thread's Looper, so the instance must be built
     * on a thread that has one.
     */
    private Handler timehandler = new Handler();
    private ToastUtils mToastUtils;
    private OnIntervalTimeEndListener intervalTimeEndListener;

    private int intervalMilliSecond;
    private int intervaTime = -1;
    private int implementNumber = 0;
    private boolean intervalPause;
    private Timer scheduleTimer;
    private static volatile XNTimer sInst = null;

    public static XNTimer getInstance() {
        XNTimer inst = sInst;
        if (inst == null) {
            synchronized (XNTimer.class) {
                inst = sInst;
                if (inst == null)
                    inst = sInst = new XNTimer();
            }
        }

        return inst;
    }

    public XNTimer() {
        mToastUtils = new ToastUtils();
    }

    /**
     * Firing also calls cancel, which stops any interval or schedule timer and resets their
     * counter.
     */
    Runnable myTimer = new Runnable() {
        @Override
        public void run() {
            inTime = false;
            if (mListener != null) {
                mListener.onTimeEnd();
            }
            XNTimer.this.cancel();
        }
    };


    public void doTimeEnd(int milliSecond, OnTimeEndListener l) { //某个时间做某件事
        mListener = l;
        timehandler.postDelayed(myTimer, milliSecond);
    }

    //每隔一段时间做某件事
    public void intervalTimeEnd(int milliSecond, int intervalTime, OnIntervalTimeEndListener l) {
        intervalMilliSecond = milliSecond;
        intervalTimeEndListener = l;
        this.intervaTime = intervalTime;

        implementNumber++;
        if (l != null)
            l.OnIntervalTimeEnd(implementNumber);
        timehandler.postDelayed(intervalTimer, milliSecond);
    }

    //每隔一段时间做某件事
    public void intervalTimeEndSchedule(int milliSecond, long firstTime, int intervalTime, OnIntervalTimeEndListener l) {
        // Runs on a java.util.Timer thread and compares against the intervalTime argument, so
        // setIntervaTime does not affect it.
        intervalMilliSecond = milliSecond;
        intervalTimeEndListener = l;
        this.intervaTime = intervalTime;
        implementNumber = 1;

        if (scheduleTimer != null) {
            scheduleTimer.cancel();
        }
        final Timer timer = new Timer();
        scheduleTimer = timer;
        scheduleTimer.schedule(new TimerTask() {
            public void run() {
                // Copied before posting because the count is increased on the timer thread before
                // the posted runnable runs.
                final int number = implementNumber;
                timehandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (intervalTimeEndListener != null)
                            intervalTimeEndListener.OnIntervalTimeEnd(number);
                    }
                });
                // With intervalTime 3, runs numbered 1, 2 and 3 are delivered and the timer stops
                // after the third.
                if (implementNumber == intervalTime) {
                    timer.cancel();
                }
                implementNumber++;
            }
        }, firstTime, intervalMilliSecond);
    }

    Runnable intervalTimer = new Runnable() {
        @Override
        public void run() {
            // While paused the chain is not reposted and ends; setIntervalPause(false) starts it
            // again.
            if (implementNumber < intervaTime && !XNTimer.this.intervalPause) {
                implementNumber++;
                if (intervalTimeEndListener != null)
                    intervalTimeEndListener.OnIntervalTimeEnd(implementNumber);
                timehandler.postDelayed(intervalTimer, intervalMilliSecond);
            }
        }
    };

    public void setIntervaTime(int intervalTime) {
        this.intervaTime = intervalTime;
    }

    public void setIntervalMilliSecond(int milliSecond) {
        this.intervalMilliSecond = milliSecond;
    }

    /**
     * The first call starts a window and returns true; calls inside it return false and show the
     * toast when c is non-null, and toa must not be null.
     */
    public boolean doOnceTime(Context c, int milliSecond, String toa) {
        boolean canDoSomething = true;
        if (inTime) {
            if (c != null && toa.length() != 0)
                mToastUtils.showToast(c, toa);
            canDoSomething = inTime ? false : true;
        } else {
            inTime = true;
            timehandler.postDelayed(myTimer, milliSecond);
            canDoSomething = inTime ? true : false;
        }
        return canDoSomething;
    }

    public void setIntervalPause(boolean pause) {
        intervalPause = pause;
        if (!pause) {
            // Removing first keeps a single chain, which resumes a full interval later.
            timehandler.removeCallbacks(intervalTimer);
            timehandler.postDelayed(intervalTimer, intervalMilliSecond);
        }
    }

    public void cancel() {
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
        }

        if (myTimer != null) {
            timehandler.removeCallbacks(myTimer);
        }

        if (intervalTimer != null) {
            timehandler.removeCallbacks(intervalTimer);
        }

        // inTime, mListener and the pause flag are left as they are.
        intervalTimeEndListener = null;
        implementNumber = 0;
        intervaTime = 0;
    }

    public void doLastTimeEnd(int milliSecond, OnTimeEndListener l) { //取消之前的计时，某个时间做某件事
        mListener = l;
        // cancel removes any pending myTimer, so only the latest delay fires.
        XNTimer.this.cancel();
        timehandler.postDelayed(myTimer, milliSecond);
    }

    /**
     * The first call shows the toast, starts a window and returns false; a second call inside it
     * returns true and clears inTime, while myTimer still fires later.
     */
    public boolean doInTime(Context c, int milliSecond, String toa, Context context) {
        boolean canDoSomething = true;
        if (inTime) {
            inTime = false;
            canDoSomething = true;
        } else {
            inTime = true;
            timehandler.postDelayed(myTimer, milliSecond);
            mToastUtils.showToast(c, toa);
            canDoSomething = false;
        }
        return canDoSomething;
    }

    public interface OnTimeEndListener {
        public void onTimeEnd();
    }

    public interface OnIntervalTimeEndListener {
        public void OnIntervalTimeEnd(int number);
    }
}
