/*
 * Records a voice message and hands it to NSDKMsgUtils for sending. startRecord creates an
 * AudioRecorder, checks the file path it returns, notifies the RecordListener and starts a monitor
 * thread. That thread polls amplitude every 50 ms and stops the recording itself after 60 s.
 * stopRecord stops the recorder, notifies the listener and, unless cancelled, checks length and
 * file size before sending. As a PhoneStateListener it cancels recording while a call rings or is
 * active; construction starts that listening and destory ends it.
 */
package cn.lorrolor.chatoperator.voice;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.lorrolor.chatuicore.NSDKMsgUtils;

import java.io.File;

public class VoiceModelImpl extends PhoneStateListener implements VoiceMsgContract.IVoiceModel {
    private Context mContext;

    private AudioRecorder mRecorder;
    private String mVoiceFilePath;
    private File mVoiceFile;
    private boolean mIsCallComing;
    /**
     * True from startRecord until resetRecorder. It blocks a second startRecord from opening
     * another recorder, and the monitor thread loops while it holds.
     */
    private boolean mRecordStatus;
    /**
     * Path of the last file sent. checkAndSendVoice compares against it so the same file is not
     * sent twice when stopRecord(false) runs again, as from both a release and the 60 s limit.
     */
    private String lastVoiceFilePath = "";
    private float mVoiceLength;
    private long mStartRecodeTime = 0;
    private RecordListener mRecordListener;
    private TelephonyManager mTelephonyManager;

    public VoiceModelImpl(Context context, RecordListener listener) {
        this.mContext = context;
        this.mRecordListener = listener;
        startlistenPhoneStatus();
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing and off-hook both count as a call and idle clears it; any other state leaves the
        // flag as it was.
        switch (state){
            case TelephonyManager.CALL_STATE_IDLE:
                mIsCallComing = false;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                mIsCallComing = true;
                break;
        }
        // Cancels even when nothing is recording; stopRecord then still calls onRecordStop and
        // resets state.
        if(mIsCallComing)
            stopRecord(true);
    }

    @Override
    public void destory(){
        stopListenPhoneStatus();
        this.mRecordListener = null;

        if (mRecorder != null){
            if(mRecorder.isRecording()) {
                // The listener was nulled above, so this cancel sends no onRecordStop back to the
                // fragment.
                stopRecord(true);
            }
            mRecorder = null;
        }

        mContext = null;
    }


    @Override
    public boolean isRecording() {
        return (mRecorder != null) && mRecorder.isRecording();
    }

    /**
     * 开始录音
     */
    @Override
    public synchronized void startRecord(){
        // Ignored while a recording is already marked active.
        if(!mRecordStatus){
            // Each recording gets a name built from the current millisecond time.
            String recordName = System.currentTimeMillis()+ "as";
            //  开启录音
            mRecorder = new AudioRecorder(recordName);
            // 记录录音状态
            mRecordStatus = true;
            // 录音开始，长度恢复
            mVoiceLength = 0;
            // 开始录音，并向录音监测报告，录音状态
            try {
                // start returns the output file path. A permission exception cancels the recording
                // and reports onRecordError.
                mVoiceFilePath = mRecorder.start();
            } catch (AudioRecorder.RecordInterceptByPermissionException e) {
                // 录音被权限拦截
                stopRecord(true);
                if(mRecordListener != null) {
                    mRecordListener.onRecordError();
                }
                return;
            }
            // 判断录音状态
            if(isFilePathValid()){
                mVoiceFile = new File(mVoiceFilePath);
                mVoiceFile.setWritable(true);
                if(mRecordListener != null) {
                    // From API 23 the start is trusted. Below it, the recorder must be running and
                    // the file already non-empty, or the start is treated as blocked.
                    if (Build.VERSION.SDK_INT >= 23 || isRecordNotIntercept()) {
                        // 录音成功
                        mRecordListener.onRecordStart();
                        // The monitor thread starts only on this path, so without a listener there
                        // are no volume updates and no 60 s limit.
                        startRecordingMonitorThread();
                    }
                    else {
                        // 录音被权限拦截，仅在 android 6.0 以前检查
                        stopRecord(true);
                        mRecordListener.onRecordError();
                    }
                }
            }else {
                // 录音被权限拦截
                stopRecord(true);
            }
        }

    }

    /**
     * 停止录音 cancel 为true 丢弃这次录音
     */
    @Override
    public synchronized void stopRecord(boolean cancel) {
        if (mRecorder != null){
            // stop returns the recorded length; checkVoiceLength and the send rounding treat it as
            // seconds.
            mVoiceLength = mRecorder.stop();
        }
        if(mRecordListener != null) {
            mRecordListener.onRecordStop();
        }
        if(!cancel)
            checkAndSendVoice();
        // Clearing mRecordStatus also ends the monitor loop at its next check.
        resetRecorder();
    }

    private void startlistenPhoneStatus(){
        // Looks up the telephony service through the application context.
        mTelephonyManager = (TelephonyManager) mContext.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null){
            mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void stopListenPhoneStatus(){
        if (mTelephonyManager != null){
            mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        } else if (mContext != null){
            // If no manager was stored, it is looked up again so listening can still be turned
            // off.
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null){
                mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
        mTelephonyManager = null;
    }

    /**
     * 校验录音文件路径
     */
    private boolean isFilePathValid(){
        if (TextUtils.isEmpty(mVoiceFilePath)){
            return false;
        }
        return true;
    }

    /**
     * 是否真实录取到了音频
     */
    private boolean isRecordNotIntercept() {
        return mRecorder.isRecording() && mVoiceFile.exists() && mVoiceFile.length() > 0;
    }

    private void resetRecorder(){
        mRecordStatus = false;
        mVoiceLength = 0;
    }

    /**
     * 校验数据并且发送语音文件
     */
    private void checkAndSendVoice(){
        // Sends only a length over 1 s and at most 61 s, from a file larger than 500 bytes.
        if (!checkVoiceLength() || !checkFileValid()){
            return;
        }
        if (lastVoiceFilePath.equals(mVoiceFilePath)) {
            return;
        }
        // The length sent is rounded to the nearest second and capped at 60: 1.4 gives 1, 1.6
        // gives 2, and 60.8 rounds to 61 and is capped to 60.
        lastVoiceFilePath = mVoiceFilePath;
        // 把语音结果交给上层
        NSDKMsgUtils.getInstance().sendVoiceMsg(mVoiceFilePath, Math.min((int) (mVoiceLength + 0.5F), 60));
    }


    private boolean checkVoiceLength(){
        return mVoiceLength > 1.0f && mVoiceLength <= 61.0f;
    }

    /**
     * 校验文件
     */
    private boolean checkFileValid() {
        return mVoiceFile.exists() && mVoiceFile.length() > 500;
    }

    /**
     * 开启读取分贝数据
     */
    private void startRecordingMonitorThread() {
        Thread mRecordMonitorThread = new Thread(mRecordMonitor);
        mRecordMonitorThread.start();
    }

    private Runnable mRecordMonitor = new Runnable() {
        @Override
        public void run() {
            try {
                // The start time is taken on the monitor thread, so the 60 s limit counts from
                // when monitoring begins.
                mStartRecodeTime = System.currentTimeMillis();
                while(mRecordStatus ){
                    if(mRecordListener != null) {
                        // Volume is the cube of the natural log of the amplitude, shifted right by
                        // 3. Amplitude 1000 gives ln ≈ 6.908, cube ≈ 329.6, then 329 >> 3 = 41.
                        mRecordListener.onVolumeChange(((int) Math.pow(Math.log(mRecorder.getAmplitude()), 3)) >> 3);
                    }
                    if(recordTimeOutOfLimit()) {
                        // At the limit the recording is stopped and sent. This clears
                        // mRecordStatus, so the loop exits after the sleep.
                        stopRecord(false);
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private float getRecordingTimeLength() {
        // Elapsed seconds as a float; Math.abs keeps it non-negative if the clock moves back.
        return Math.abs(System.currentTimeMillis() - mStartRecodeTime) / 1000f;
    }

    private boolean recordTimeOutOfLimit() {
        return getRecordingTimeLength() > 60;
    }

    public interface RecordListener {
        void onRecordStart();
        void onRecordStop();
        void onVolumeChange(int vol);
        void onRecordError();
    }

}
