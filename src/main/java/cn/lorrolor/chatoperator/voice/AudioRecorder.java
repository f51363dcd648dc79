/*
 * Records microphone audio as AMR-NB into a file under GlobalUtil's audio directory. start()
 * checks that external storage is mounted and the folder exists, then starts the MediaRecorder and
 * returns the file path. stop() stops the recorder, releases it and returns the recorded length in
 * seconds. Because release sets the recorder to null, getAmplitude returns 0 after stop.
 */
package cn.lorrolor.chatoperator.voice;

import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;

import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.io.File;

public class AudioRecorder {

    private MediaRecorder mMediaRecorder = new MediaRecorder();

    private String mFilePath;

    private long mStartTime = 0L;

    /**
     * This is set only after MediaRecorder.start succeeds, and cleared when stopping.
     */
    private boolean isReadyToRecoder = false;                        // 是否开始录音

    /**
     * 8000 Hz is the sampling rate of AMR narrowband.
     */
    private static final int SAMPLE_RATE_IN_HZ = 8000;

    public AudioRecorder(String fileName) {
        mFilePath = sanitizePath(fileName);
    }

    /**
     * 开始录音
     */
    public String start() throws RecordInterceptByPermissionException {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File directory = new File(mFilePath).getParentFile();
            if (directory.exists() || directory.mkdirs()) {
                startRecord();
                return mFilePath;
            } else return "";
        } else return "";
    }

    /**
     * 停止录音
     */
    public float stop() {
        stopRecord();
        // Elapsed time since the recorder started. For example, starting at 1000 ms and stopping
        // at 3500 ms gives 2.5.
        return Math.max((System.currentTimeMillis() - mStartTime) / 1000f, 0);
    }

    public boolean isRecording() {
        return isReadyToRecoder;
    }

    /**
     * 获取振幅
     */
    public double getAmplitude() {
        try {
            // getMaxAmplitude gives the peak since its previous call, so polling it gives a level
            // for each interval.
            return mMediaRecorder == null ? 0 : mMediaRecorder.getMaxAmplitude();
        } catch (Exception ignore) {
            return 0;
        }
    }

    @SuppressWarnings("SameParameterValue")
    private String sanitizePath(String filePath) {
        GlobalUtil util = GlobalUtilFactory.getGlobalUtil();
        if (util != null) {
            // For example, "abc" becomes audiodir + "abc.amr". An empty name gives just audiodir,
            // with no extension.
            if (!TextUtils.isEmpty(filePath)) filePath += ".amr";
            filePath = util.audiodir + filePath;
        } else filePath = "";
        return filePath;
    }

    private synchronized void startRecord() throws RecordInterceptByPermissionException {
        try {
            // MediaRecorder needs this order: source, then format, then encoder and output, then
            // prepare, then start.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);    // 設置麥克風

            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); // 設置文件輸出格式

            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mMediaRecorder.setAudioSamplingRate(SAMPLE_RATE_IN_HZ);
            mMediaRecorder.setOutputFile(mFilePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mStartTime = System.currentTimeMillis();
            isReadyToRecoder = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure, such as a denied microphone, reaches the caller as this checked
            // exception.
            throw new RecordInterceptByPermissionException();
        }
    }

    private synchronized void stopRecord() {
        try {
            if (mMediaRecorder != null) {
                isReadyToRecoder = false;
                try {
                    // stop() throws if nothing valid was recorded yet. Catching it here lets reset
                    // and release still run.
                    mMediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class RecordInterceptByPermissionException extends Exception {
    }
}
