package cn.lorrolor.utils.permisions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限检测：相机、录音实际可用性探测，存储权限检查。
 */
public class PermisionUtils {

    /** the request code of the SDK's permission requests */
    private static final int REQUEST_CODE = 200;

    /**
     * @return true when the camera can really be opened (it is opened and released at once)
     */
    public static boolean cameraIsCanUse() {
        Camera camera = null;
        try {
            // Null means the device has no back-facing camera.
            camera = Camera.open();
            if (camera == null) {
                return false;
            }
            // Reading the parameters is part of the probe: an exception here also counts as
            // unusable.
            camera.getParameters();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The camera is released in every case, because an open camera cannot be opened
            // elsewhere.
            if (camera != null) {
                try {
                    camera.release();
                } catch (Exception e) {
                    // already released
                }
            }
        }
    }

    /**
     * @return true when recording audio is NOT possible (permission missing, or the microphone
     * cannot record)
     */
    public static boolean checkAudioPermission(Context context) {
        // From Android 6 a missing grant is answered without probing; otherwise the microphone is
        // tested directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        AudioRecord record = null;
        try {
            int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Zero or a negative value is an error code from getMinBufferSize and means recording
            // is unavailable.
            if (size <= 0) {
                return true;
            }
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return true;
            }
            short[] buffer = new short[size];
            // A negative read result is an error code, so the microphone cannot deliver data.
            return record.read(buffer, 0, buffer.length) < 0;
        } catch (Exception e) {
            return true;
        } finally {
            if (record != null) {
                try {
                    // stop throws when recording never started; release still runs afterwards.
                    record.stop();
                } catch (Exception e) {
                    // never started
                }
                record.release();
            }
        }
    }

    /**
     * @return true when storage may be written; otherwise the permission is asked for and false
     * is returned
     */
    public static boolean checkStorage(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives in the activity's onRequestPermissionsResult with REQUEST_CODE; until
        // then the caller must not write.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        return false;
    }
}
