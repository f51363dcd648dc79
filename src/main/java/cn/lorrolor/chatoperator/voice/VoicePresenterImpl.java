/*
 * Connects a voice-record button, a recording model and a view. Touch events from
 * BtnVoiceTouchStatusDispatcher start, cancel or send a recording through the model. The model's
 * callbacks, which may come from any thread, are posted to a main-looper Handler before they reach
 * the view. The same Handler runs a once-a-second duration ticker capped at 60 and forwards volume
 * levels. mPermissionGranted is set by the permission check and cleared by onRecordError, and it
 * decides whether later move events are shown or cancel the recording.
 */
package cn.lorrolor.chatoperator.voice;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cn.lorrolor.chatoperator.util.PermissionUtil;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.videochat.VideoChatProxy;

import com.lorrolor.xnchatui.R;

/**
 * 语音交互中间层 P
 */
public class VoicePresenterImpl implements VoiceMsgContract.IVoicePresenter, VoiceModelImpl.RecordListener,
        BtnVoiceTouchStatusDispatcher.OnTouchStatusChangedListener {

    /* Activity 上下文 */
    private Activity mActivity;
    /* 语音录制 Model*/
    private VoiceMsgContract.IVoiceModel mModel;
    /* 用于状态更新的 V */
    private VoiceMsgContract.IVoiceView mView;
    /* 状态变换接口 Dispatcher*/
    private BtnVoiceTouchStatusDispatcher mDispatcher;

    /* 时间刷新器 */
    private Handler mTimerHandler = new Handler(Looper.getMainLooper());
    private boolean mOnTiming;
    private int mSecond;

    /** 录音权限是否已授予 */
    private boolean mPermissionGranted;

    public VoicePresenterImpl(Activity mActivity) {
        this.mActivity = mActivity;
        // The model gets the application context rather than the Activity, and this presenter
        // receives its start, stop, volume and error callbacks.
        mModel = new VoiceModelImpl(mActivity.getApplicationContext(), this);
    }

    @Override
    public void bindView(VoiceMsgContract.IVoiceView iView, View vInputBtn) {
        mView = iView;
        // Touch handling exists only after bindView, so bindView must run before the button can
        // start a recording.
        mDispatcher = new BtnVoiceTouchStatusDispatcher(vInputBtn, this);
    }

    @Override
    public void releaseView() {
        // Posted callbacks check mView for null, so a late model event after release does not
        // reach a detached view.
        mView = null;
        mDispatcher = null;
    }


    @Override
    public void startRecord() {
        // Checks run in this order: permissions, then an ongoing video chat, which shows a toast
        // and refuses; only then is the model started.
        if (checkPermission(mActivity)) {
            if (VideoChatProxy.getInstance().isStarting()) {
                // 视频正在进行中，不允许录音
                ToastUtils.getInstance().showToast(mActivity,mActivity.getResources().getString(R.string.xn_toast_chat_video_staring));
                return;
            }
            if (this.mModel != null) {
                mModel.startRecord();
            }
        }
    }

    @Override
    public void stopRecord(boolean isCancel) {
        // Runs only while the model reports recording, so repeated release or cancel events have
        // no effect.
        if (this.mModel != null && mModel.isRecording()) {
            mModel.stopRecord(isCancel);
        }
    }

    @Override
    public void onRecordStart() {
        // 交给主线程执行
        mTimerHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                startTiming();
                if (mView != null) {
                    mView.onRecordStart();
                }
            }
        });
    }

    @Override
    public void onRecordStop() {
        // 停止录制事件需要立即执行，清空任务队列，并且在主线程发出消息
        mTimerHandler.removeCallbacksAndMessages(null);
        mTimerHandler.post(new Runnable() {
            @Override
            public void run() {
                stopTiming();
                if (mView != null) {
                    mView.onRecordStop();
                    // Resets the view's volume display to silence.
                    mView.onVolumeChange(0);
                }
            }
        });
    }

    @Override
    public void onRecordError() {
        // A recording error counts as denied permission, so later move events cancel instead of
        // updating the view.
        mPermissionGranted = false;
        showPermissionDeniedToast();
    }

    /* 刷新器 */
    private Runnable mVoiceTimer = new Runnable() {
        @Override
        public void run() {
            /* 在计时状态，并且时间不满 60 秒 */
            if (mOnTiming && mSecond < 60) {
                if (mView != null) {
                    // 每秒更新一次时长
                    mView.onTimeUpdate(mSecond, parseTime(++mSecond));
                }
                mTimerHandler.postDelayed(this, 1000);
            }
        }
    };

    /* 音量刷新器 */
    private int mVolume;
    private Runnable mVolumeUpdater = new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                mView.onVolumeChange(mVolume);
            }
        }
    };

    @Override
    public void onVolumeChange(int currentVolume) {
        mVolume = currentVolume;
        // Only the latest level is stored, and every queued update reads the value current when it
        // runs.
        mTimerHandler.post(mVolumeUpdater);
    }

    @Override
    public void onMaliciousContinualTouch() {
        showMediateToast();
    }

    @Override
    public void onFirstPress(MotionEvent event) {
        startRecord();
    }

    @Override
    public void onTouchBelowUpwardLimit(MotionEvent event) {
        // A move while recording with permission only changes the view's cue; in any other case
        // the recording is cancelled.
        if (mPermissionGranted && mModel.isRecording()) {
            if (mView != null) {
                mView.onTouchBottom();
            }
        } else {
            stopRecord(true);
        }
    }

    @Override
    public void onTouchAboveUpwardLimit(MotionEvent event) {
        if (mPermissionGranted && mModel.isRecording()) {
            if (mView != null) {
                mView.onTouchTop();
            }
        } else {
            stopRecord(true);
        }
    }

    @Override
    public void onReleaseBelowUpwardLimit(MotionEvent event) {
        // A release below the limit sends the recording (isCancel false), and a release above it
        // cancels it.
        stopRecord(false);
    }

    @Override
    public void onReleaseAboveUpwardLimit(MotionEvent event) {
        stopRecord(true);
    }


    /**
     * 验证权限<br>
     * <code>READ_PHONE_STATE</code>，<code>RECORD_AUDIO</code>，<code>WRITE_EXTERNAL_STORAGE</code>
     *
     * @param act 当前 Activity
     * @return 权限是否已授予
     * @see {@link PermissionUtil#checkPermission(Activity, String...)}
     */
    private boolean checkPermission(Activity act) {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // 0 grants permission; 2 or more is a denial with a toast; any other value means a dialog
        // is pending and counts as not granted, with no toast.
        int checkPermission = PermissionUtil.checkPermission(act, permissions);
        if (checkPermission == 0) {
            // 权限允许
            mPermissionGranted = true;
        } else if (checkPermission >= 2) {
            // 权限被拒绝
            showPermissionDeniedToast();
            mPermissionGranted = false;
        } else {
            // 需要弹出对话框，默认不允许
            mPermissionGranted = false;
        }
        return mPermissionGranted;
    }

    /**
     * 连续触摸时的提示，目前为空实现
     */
    private void showMediateToast() {
    }

    /**
     * 提示用户权限被拒绝
     */
    private void showPermissionDeniedToast() {
        ToastUtils.getInstance().showToast(mActivity.getApplicationContext(),R.string.xn_toast_authority);
    }

    /**
     * 开启计时器
     */
    private synchronized void startTiming() {
        // The guard stops a second start from resetting the count or posting a second ticker loop.
        if (!mOnTiming) {
            mSecond = 0;
            mOnTiming = true;
            mTimerHandler.post(mVoiceTimer);
        }
    }

    /**
     * 停止计时器
     */
    private synchronized void stopTiming() {
        // Clearing the flag makes any tick still queued return without reposting.
        mOnTiming = false;
        mSecond = 0;
    }

    /**
     * 时间格式化输出
     *
     * @param second 当前总共录制时间
     * @return 格式化后的时间字符串
     */
    private String parseTime(int second) {
        // The minutes part is always "0": 5 gives "0 : 05" and 42 gives "0 : 42".
        return second < 10 ? "0 : 0" + second : "0 : " + second;
    }
}
