/*
 * Exercises RecordVideoActivity and XNVideoPlayer against the local chat server. Setup resets the
 * SDK, starts the server, mounts external storage, grants camera and microphone, and registers one
 * back camera with a 480p profile. It then opens a conversation. Each camera test makes the
 * texture surface available by hand, drives the shoot button with raw touch events and pumps the
 * main looper. It then awaits the upload and the 3006 message on the server from a count taken
 * before sending.
 */
package cn.lorrolor.video;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;

import cn.lorrolor.standin.ChatServerStandIn;

import com.lorrolor.xnchatui.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording and sending a short video, and taking and sending a photo, with RecordVideoActivity as
 * the plus panel opens it. Camera, recorder and player are Robolectric's shadows; the camera shadow
 * here hands over a real JPEG, and the test writes the bytes the recorder would have written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordVideoActivityTest.JpegCamera.class)
public class RecordVideoActivityTest {

    /** Robolectric's camera, whose picture callback gets a real JPEG instead of no bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // An 80x60 green bitmap compressed to JPEG at quality 90 gives the activity decodable
            // bytes to save; the real Camera object is handed back as the callback's camera.
            Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    private ChatServerStandIn server;
    private String converid;

    @Before
    public void connect() throws Exception {
        cn.lorrolor.ChatSdk.reset();
        server = ChatServerStandIn.start();
        // With external storage reported as mounted, the video and photo directories under the
        // global util can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions start granted; the failure test later denies RECORD_AUDIO to show the
        // activity closing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, and a 480p profile is added for that same id
        // so the activity can look one up.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, 2, 2, 2, 1000000, 30, 640, 480, 3, 64000, 44100, 1));
        // ChatSdk.conversation returns the id that each 3006 body is checked against.
        converid = cn.lorrolor.ChatSdk.conversation(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aPhotoFromTheCameraReachesTheAgentSide() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordVideoActivity.class)
                .putExtra("isSupportRecord", false);
        final RecordVideoActivity activity = Robolectric.buildActivity(RecordVideoActivity.class, intent).setup().get();
        surfaceAppears(activity);
        touch(activity.findViewById(R.id.btn_shoot), MotionEvent.ACTION_DOWN);
        final View send = activity.findViewById(R.id.btn_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        int since = server.receivedCount();
        // The photo is saved off the UI thread; a send before that is not taken.
        waitFor(new Condition() {
            public boolean met() {
                send.performClick();
                return activity.isFinishing();
            }
        });
        // The upload must be of kind image, and the 3006 body's sourceurl must equal the upload's
        // url, linking the message to the file.
        JSONObject upload = server.awaitReceived("upload", since, 20000).getJSONObject("detail");
        assertEquals("image", upload.getString("kind"));
        JSONObject sent = server.awaitReceived("im:3006", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(12, sent.getInt("msgtype"));
        assertEquals(converid, sent.getString("converid"));
        assertEquals(upload.getString("url"), sent.getString("sourceurl"));
    }

    @Test
    public void aRecordedVideoIsUploadedAndReachesTheAgentSide() throws Exception {
        // No extras are passed, so recording is allowed.
        RecordVideoActivity activity = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
        assertTrue(!activity.isFinishing());
        surfaceAppears(activity);
        View shoot = activity.findViewById(R.id.btn_shoot);
        touch(shoot, MotionEvent.ACTION_DOWN);
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.pb_loading);
        // Waits until the progress bar reaches 60, the same threshold the failed-recording case
        // uses before releasing.
        waitFor(new Condition() {
            public boolean met() {
                return progress.getProgress() >= 60;
            }
        });
        // What the recorder wrote (the shadow recorder writes nothing).
        String path = newest(new File(GlobalUtilFactory.getGlobalUtil().videodir)).getAbsolutePath();
        FileOutputStream out = new FileOutputStream(path);
        // Writing 32 KiB lets the upload's size check below prove that this file is the one sent.
        out.write(new byte[32 * 1024]);
        out.close();
        // Releasing ends the recording; with a file that is long enough and not empty, send
        // appears and its click finishes the activity.
        touch(shoot, MotionEvent.ACTION_UP);
        int since = server.receivedCount();
        View send = activity.findViewById(R.id.btn_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertTrue(activity.isFinishing());

        JSONObject upload = server.awaitReceived("upload", since, 20000).getJSONObject("detail");
        assertEquals("smallVideo", upload.getString("kind"));
        assertEquals(32 * 1024, upload.getInt("size"));
        JSONObject sent = server.awaitReceived("im:3006", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(14, sent.getInt("msgtype"));
        assertEquals(converid, sent.getString("converid"));
        assertEquals(upload.getString("url"), sent.getString("sourceurl"));
    }

    /**
     * Recordings that are not sent: one whose file stays nearly empty (the recorder failed), one
     * shorter than a second; both files are dropped and the screen is back to shooting. Without the
     * microphone the recorder does not open.
     */
    @Test
    public void aFailedOrTooShortRecordingIsDroppedAndNoMicrophoneClosesTheRecorder() throws Exception {
        RecordVideoActivity activity = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
        surfaceAppears(activity);
        View shoot = activity.findViewById(R.id.btn_shoot);
        View send = activity.findViewById(R.id.btn_send);
        File videos = new File(GlobalUtilFactory.getGlobalUtil().videodir);

        touch(shoot, MotionEvent.ACTION_DOWN);
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.pb_loading);
        waitFor(new Condition() {
            public boolean met() {
                return progress.getProgress() >= 60;
            }
        });
        // This file is left as the shadow recorder made it, so on release it is deleted and the
        // screen returns to shooting.
        File failed = newest(videos);
        touch(shoot, MotionEvent.ACTION_UP);
        assertFalse(failed.exists());
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.VISIBLE, shoot.getVisibility());

        // A second press is taken only after the one-second guard has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // This time the file gets 32 KiB, so size is not why it is dropped; the release follows at
        // once, so the recording is shorter than a second.
        touch(shoot, MotionEvent.ACTION_DOWN);
        File tooShort = newest(videos);
        FileOutputStream out = new FileOutputStream(tooShort);
        out.write(new byte[32 * 1024]);
        out.close();
        touch(shoot, MotionEvent.ACTION_UP);
        assertFalse(tooShort.exists());
        assertEquals(View.GONE, send.getVisibility());
        // The toast text is compared as the exact literal string the activity shows.
        assertEquals("录制时间不可小于1秒", ShadowToast.getTextOfLatestToast());

        // With the microphone denied, a newly built activity is already finishing once setup
        // returns.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RecordVideoActivity noMicrophone = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
        assertTrue(noMicrophone.isFinishing());
    }

    /**
     * A video row whose file is not on this device (e.g. from history): the player, opened as the
     * row opens it (MsgTools.playVideo), downloads the file first and plays the download.
     */
    @Test
    public void aVideoNotOnTheDeviceIsDownloadedBeforeItPlays() throws Exception {
        // Each byte is i cast to a byte, a repeating 0 to 255 pattern, so the byte-for-byte
        // comparison catches reordering or truncation.
        byte[] clip = new byte[24 * 1024];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        String url = server.agentUpload("clip.mp4", "video/mp4", clip);
        // An empty localpath means the file is not on the device, so the player has to download
        // the url first.
        XNVideoPlayer player = Robolectric.buildActivity(XNVideoPlayer.class, new Intent()
                .putExtra("videourl", url).putExtra("localpath", "")).setup().get();
        // The expected download path is videodir_download plus MD5Util.encode(url) and .mp4, the
        // name the test expects the player to use.
        final File downloaded = new File(GlobalUtilFactory.getGlobalUtil().videodir_download,
                cn.lorrolor.utils.MD5Util.encode(url) + ".mp4");
        final android.widget.VideoView view = (android.widget.VideoView) player.findViewById(R.id.vv_videoplayer);
        waitFor(new Condition() {
            public boolean met() {
                return view.isPlaying();
            }
        });
        assertArrayEquals(clip, java.nio.file.Files.readAllBytes(downloaded.toPath()));
    }

    /**
     * Returns the most recently modified file; with >=, a tie goes to the one listed later, and an
     * empty directory gives null.
     */
    private static File newest(File dir) {
        File found = null;
        for (File f : dir.listFiles()) {
            if (found == null || f.lastModified() >= found.lastModified()) {
                found = f;
            }
        }
        return found;
    }

    private static void surfaceAppears(RecordVideoActivity activity) {
        TextureView texture = (TextureView) activity.findViewById(R.id.mTextureView);
        // Calls the activity's own listener with a new SurfaceTexture sized 720x1280; the camera
        // tests call this before any touch on shoot.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and the point is (10,10); idling
        // afterwards runs the main-thread work the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Polls for up to 20 seconds, idling the main looper and then sleeping 20 ms so background
     * threads can progress; the final assert checks met() once more, so a timeout fails the test.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.met());
    }
}
