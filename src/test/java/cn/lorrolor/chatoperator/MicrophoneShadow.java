package cn.lorrolor.chatoperator;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The microphone for the tests: Robolectric's MediaRecorder records nothing, so this one writes
 * {@link #SOUND} to the output file the SDK named when recording starts, as a real recorder would.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {

    /** What the microphone "hears": an AMR header and 2 KB of frames. */
    public static final byte[] SOUND = sound();

    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            // getOutputPath() is the file the SDK passed to setOutputFile. It is written only
            // after super.start() returns, so the file appears only for a recording that actually
            // started.
            FileOutputStream out = new FileOutputStream(getOutputPath());
            out.write(SOUND);
            out.close();
        } catch (IOException e) {
            // start() declares no checked exception, so a failed write is rethrown unchecked and
            // fails the test at the recording call.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sound() {
        // The 6-byte "#!AMR\n" header plus 2048 filler bytes gives 2054, the "2 KB of frames" of
        // the field comment.
        byte[] b = new byte[2054];
        byte[] head = "#!AMR\n".getBytes();
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < b.length; i++) {
            // The filler cycles a..z by absolute index, not by offset after the header: b[6] is
            // 'g' because 6 % 26 = 6.
            b[i] = (byte) ('a' + i % 26);
        }
        return b;
    }
}
