/*
 * Drives a press-to-talk voice panel. A touch dispatcher wrapped around the talk button reports
 * press, slide and release events here, and this fragment checks permissions and starts or stops a
 * VoiceModelImpl recorder. The recorder answers through RecordListener, sometimes from its monitor
 * thread or the call-state listener, so UI work is posted to a main-looper Handler. The same
 * Handler runs a self-reposting Runnable that counts seconds into the time label, and a wave view
 * shows volume. initData creates the recorder that the touch callbacks use, and recycle releases
 * it.
 */
package cn.lorrolor.chatoperator.voice;

import android.Manifest;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.chatoperator.util.PermissionUtil;
import cn.lorrolor.chatoperator.wave.ShellWaveView;
import cn.lorrolor.chatoperator.wave.VoicePageScrollListener;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

public class VoiceMessageFragment extends BaseChatExtensionFragment implements VoiceModelImpl.RecordListener, BtnVoiceTouchStatusDispatcher.OnTouchStatusChangedListener{

    private ImageView mBtnTalk;
    private TextView mTvGuide;
    private TextView mTvTime;
    private ShellWaveView mWv;
    private AnimationDrawable mAnim;
    /**
     * Cached result of the last checkPermission. onRecordError forces it false, so later slide
     * events cancel the recording instead of updating the guide text.
     */
    private boolean mPermissionGranted;

    // 语音录制工具类
    private VoiceModelImpl mRecorder;
    /**
     * Optional observer told when recording starts and stops. It stays null with the no-argument
     * constructor, so every use is null-checked.
     */
    private VoicePageScrollListener voicePageScrollListener = null;
    public VoiceMessageFragment(){

    }

    public VoiceMessageFragment(VoicePageScrollListener voicePageScrollListener) {
        this.voicePageScrollListener = voicePageScrollListener;
    }

    /**
     * 语音计数器
     */
    private Handler mTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run increments mSecond and reposts itself after 1000 ms while mOnTiming holds and
     * mSecond is under 60. The label therefore stops at "0 : 60" even if recording goes on, and
     * stopTiming ends the chain by clearing mOnTiming.
     */
    private Runnable mVoiceTimer = new Runnable() {
        @Override
        public void run() {
            if (mOnTiming && mSecond < 60) {
                updateTime(++mSecond);
                mTimerHandler.postDelayed(this, 1000);
            }
        }
    };
    private boolean mOnTiming;
    private int mSecond;

    @Override
    protected void initCustomData(Bundle savedInstanceState) {
    }

    @Override
    public float getContainerHeight() {
        // Fixed container height reported to the base fragment; VoiceMsgFragment reports 235 for
        // the same layout.
        return 210;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.nt_chat_operator_fragment_voice, container, false);
        mBtnTalk = (ImageView) layoutView.findViewById(R.id.btn_talk);
        mTvTime = (TextView) layoutView.findViewById(R.id.tv_voice_time);
        mTvGuide = (TextView) layoutView.findViewById(R.id.tv_voice_guide);
        mWv = (ShellWaveView) layoutView.findViewById(R.id.swv);
        return layoutView;
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // The permission check runs first so mPermissionGranted is set before any press. Result
        // codes of 2 or more also show the denial toast once on opening.
        checkPermission();
        initBtnVoice();
        initAnim();
        mTvGuide.setText(R.string.xn_sdk_presstalk);
        // The new recorder starts listening for call state in its constructor, and this fragment
        // becomes its RecordListener.
        mRecorder = new VoiceModelImpl(mContext, this);
    }

    @Override
    public void onVisiabilityChanged(boolean visiable) {
        // Becoming visible rebuilds the frame animation and shows the idle icon. Hiding cancels
        // any recording in progress, so nothing is sent.
        if(visiable) {
            initAnim();
            showAnim(false);
        }
        else {
            stopRecord(true);
        }
    }

    @Override
    protected void recycle() {
        if(mRecorder != null) {
            // destory also stops call-state listening and cancels an active recording.
            mRecorder.destory();
            mRecorder = null;
        }
    }

    @Override
    public void onRecordStart() {
        // Shared flag on the conversation manager; onRecordStop clears it again.
        NSDKMsgUtils.getInstance().getConversationManager().isTouchVoice = true;
        requestInterceptStatusChange(true);
        NLogger.t("RecordTime").e("aaa");
        // Label, animation and timer changes are posted to the main looper. startTiming,
        // stopTiming and the timer tick all run there, so mSecond is written on one thread only.
        mTimerHandler.post(new Runnable() {
            @Override
            public synchronized void run() {
                NLogger.t("RecordTime").e("bbb");
                mTvGuide.setText(R.string.xn_sdk_loosestop);
                showAnim(true);
                startTiming();
            }
        });
        NLogger.t("RecordTime").e("ccc");
    }

    @Override
    public void onRecordStop() {
        requestInterceptStatusChange(false);
        // Clearing every queued callback first drops any pending timer tick, and any start
        // runnable not yet run, so the count cannot advance after the stop UI is posted.
        mTimerHandler.removeCallbacksAndMessages(null);
        mTimerHandler.post(new Runnable() {
            @Override
            public void run() {
                mTvGuide.setText(R.string.xn_sdk_presstalk);
                showAnim(false);
                stopTiming();
                // Feeds a zero volume to the wave view after the stop, resetting its display.
                onVolumeChange(0);
            }
        });
        NSDKMsgUtils.getInstance().getConversationManager().isTouchVoice = false;
    }

    @Override
    public void onRecordError() {
        requestInterceptStatusChange(false);
        // With the flag false, later touch moves call stopRecord instead of changing the guide
        // text, and the next press checks permissions again.
        mPermissionGranted = false;
        showPermissionDeniedToast();
    }

    @Override
    public void onVolumeChange(final int vol) {
        // Only values 0 to 199 reach the wave view. Silence gives log(0) = -Infinity in the
        // monitor, which casts to Integer.MIN_VALUE and stays negative after the shift, so it is
        // dropped here.
        if(mWv != null && vol >= 0 && vol < 200) {
            mWv.input(vol);
        }
    }

    /**
     * 恶意的连续触碰触发该方法
     */
    @Override
    public void onMaliciousContinualTouch() {
        showMediateToast();
    }

    @Override
    public void onFirstPress(MotionEvent ev) {
        // Every first press re-runs the permission check, so a permission granted after the panel
        // opened takes effect without reopening it.
        judgeStartRecordByPermission();
    }

    @Override
    public void onTouchBelowUpwardLimit(MotionEvent ev) {
        // While a permitted recording runs, only the guide text changes. Otherwise any active
        // recording is cancelled.
        if(mPermissionGranted && mRecorder.isRecording()) {
            mTvGuide.setText(R.string.xn_fingerslip_totalk);
        }
        else {
            stopRecord(true);
        }

    }

    @Override
    public void onTouchAboveUpwardLimit(MotionEvent ev) {
        if(mPermissionGranted && mRecorder.isRecording()) {
            mTvGuide.setText(R.string.xn_releasetotalk);
        }
        else {
            stopRecord(true);
        }
    }

    @Override
    public void onReleaseBelowUpwardLimit(MotionEvent ev) {
        // Releasing below the limit is the send path: stopRecord(false) lets the model validate
        // and send the file. Releasing above it cancels.
        stopRecord(false);
    }

    @Override
    public void onReleaseAboveUpwardLimit(MotionEvent ev) {
        stopRecord(true);
    }

    private void initAnim() {
        mAnim = new AnimationDrawable();
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking1), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking2), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking3), 500);
        mAnim.setOneShot(false);
    }

    /**
     * Phone-state, microphone and storage permissions are checked together. Result 0 means
     * granted; codes of 2 or more also show the denial toast; any other code only marks it not
     * granted.
     */
    private boolean checkPermission() {
        String[] perms = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        int result = PermissionUtil.checkPermission(getActivity(), perms);
        if (result == 0) {
            mPermissionGranted = true;
        }
        else if(result >= 2) {
            showPermissionDeniedToast();
            mPermissionGranted = false;
        }
        else {
            mPermissionGranted = false;
        }
        return mPermissionGranted;
    }

    private void initBtnVoice() {
        // The dispatcher attaches itself to the button and reports to this fragment; no reference
        // to it is kept.
        new BtnVoiceTouchStatusDispatcher(mBtnTalk, this);
    }

    private void showPermissionDeniedToast() {
        ToastUtils.getInstance().showToast(mContext, R.string.xn_toast_authority);
    }

    private void showMediateToast() {
    }

    private void judgeStartRecordByPermission() {
        if (checkPermission()) {
            startRecord();
        }
    }

    private void startRecord() {
        mRecorder.startRecord();
        if (voicePageScrollListener != null) {
            voicePageScrollListener.startRecorder();
        }
    }

    private void stopRecord(boolean cancel) {
        // Acts only while a recording is active, so hiding the panel or a second release does not
        // stop the recorder or notify the scroll listener twice.
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.stopRecord(cancel);
            if (voicePageScrollListener != null) {
                voicePageScrollListener.stopRecorder();
            }
        }
    }

    private void showAnim(boolean anim) {
        if(anim) {
            mBtnTalk.setImageDrawable(mAnim);
        }
        else {
            // The idle icon is the first animation frame.
            mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking1));
        }
        toggleAnim(anim);

    }

    private void toggleAnim(boolean start) {
        if (mAnim != null) {
            // The isRunning checks make repeated start or stop requests no-ops.
            if(start && !mAnim.isRunning()) {
                mAnim.start();
            }
            else if(!start && mAnim.isRunning()) {
                mAnim.stop();
            }
        }
    }

    /**
     * The mOnTiming guard keeps a second onRecordStart from posting a second timer chain, which
     * would double the count rate.
     */
    private synchronized void startTiming() {
        if (!mOnTiming) {
            mSecond = 0;
            mOnTiming = true;
            mTimerHandler.post(mVoiceTimer);
        }
    }

    private synchronized void stopTiming() {
        mOnTiming = false;
        mSecond = 0;
        mTvTime.setText("");
    }

    private void updateTime(int second) {
        // For example, 7 shows "0 : 07" and 42 shows "0 : 42". The minute is always 0 because the
        // timer stops at 60.
        String time = second < 10 ? "0 : 0" + second : "0 : " + second;
        mTvTime.setText(time);
        NLogger.t("RecordTime").e("Time : " + second);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the looping button animation once the fragment leaves its activity.
        if(mAnim != null) {
            mAnim.stop();
        }
    }
}
