package cn.lorrolor.chatoperator.album;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.uiview.CameraSelectView;
import cn.lorrolor.video.RecordVideoActivity;

import com.lorrolor.xnchatui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quick photo grid of the chat window: the album shortcut opens CameraSelectFragment, whose
 * CameraSelectView lists the device's pictures (the media library is a small provider here); a
 * picture ticked and sent is uploaded and reaches the agent side. Its camera entry asks for the
 * camera before it opens the recorder.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSelectFragmentTest {

    /** The device's media library: one row per picture file given to it. */
    public static class Pictures extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; while it is null,
         * query returns an empty cursor and the grid has no rows.
         */
        static File picture;

        public boolean onCreate() {
            return true;
        }

        /**
         * The cursor's columns are the caller's projection, and the row fills them in order with
         * path, name and modification time in seconds (1,700,000,000,500 ms becomes
         * 1,700,000,000). MatrixCursor.addRow needs exactly as many values as columns, so the
         * projection must have three columns. Selection, arguments and sort order are ignored.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (picture != null) {
                cursor.addRow(new Object[]{picture.getAbsolutePath(), picture.getName(), picture.lastModified() / 1000});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes to the library are accepted and do nothing: insert yields no uri, and delete and
         * update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPictureTickedInTheGridReachesTheAgentSide() throws Exception {
        // Makes the external storage state read as mounted before the window opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatWindowFixture f = ChatWindowFixture.loggedIn();
        ChatServerStandIn server = f.server;
        // One deadline for every polling loop; a loop that runs out falls through to the assertion
        // after it, which then fails.
        long end = System.currentTimeMillis() + 30000;
        try {
            Activity host = f.host;
            File picture = new File(host.getCacheDir(), "grid_pick.png");
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            FileOutputStream out = new FileOutputStream(picture);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Pictures.picture = picture;
            // Must follow setting Pictures.picture, because query reads that field on each call.
            Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

            // Granted before the window opens, so reading the media library needs no permission
            // request.
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            ChatActivity chat = f.open("").chat;
            // The window has a conversation only after the SDK's asynchronous login work finishes,
            // so this polls until the conversation is there.
            while (NSDKMsgUtils.getInstance().getCurrentConversationInfo() == null && System.currentTimeMillis() < end) {
                idle();
            }
            String converid = server.currentConverid();
            assertNotNull(converid);
            idle();

            View album = find(chat.getWindow().getDecorView(), chat.getString(R.string.xn_function_album));
            assertNotNull("no album shortcut", album);
            album.performClick();
            idle();
            CameraSelectView grid = (CameraSelectView) chat.findViewById(R.id.xn_camera_select);
            assertNotNull(grid);
            AdapterView<?> list = (AdapterView<?>) grid.findViewById(R.id.xn_list_photo);
            // The adapter fills asynchronously; exactly one row is expected because Pictures
            // returns one file.
            while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
                idle();
            }
            assertEquals(1, list.getAdapter().getCount());
            // Ticks position 0, passing a null view and id 0.
            list.performItemClick(null, 0, 0);
            // Counts messages before sending, so the awaits below only match messages that arrive
            // afterwards.
            int since = server.receivedCount();
            grid.findViewById(R.id.xn_btn_send).performClick();

            JSONObject upload = server.awaitReceived("upload", since, 20000).getJSONObject("detail");
            assertEquals("image", upload.getString("kind"));
            JSONObject sent = server.awaitReceived("im:3006", since, 20000).getJSONObject("detail").getJSONObject("body");
            assertEquals(12, sent.getInt("msgtype"));
            assertEquals(converid, sent.getString("converid"));
            // The 3006 must carry the upload's url as sourceurl, which ties the message to the
            // file just uploaded.
            assertEquals(upload.getString("url"), sent.getString("sourceurl"));

            // The grid's camera entry asks for the camera first; once allowed, it opens the recorder
            // for a photo (RecordVideoActivityTest takes it).
            Intent camera;
            // Drains every activity started so far, so the checks below see only what the camera
            // clicks start.
            do {
                camera = shadowOf(chat).getNextStartedActivity();
            } while (camera != null);
            grid.findViewById(R.id.xn_tv_camera).performClick();
            camera = shadowOf(chat).getNextStartedActivity();
            assertNotNull("nothing asked", camera);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, camera.getAction());
            // While the request is pending, nothing else is started, so the recorder stays closed.
            assertNull(shadowOf(chat).getNextStartedActivity());
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            grid.findViewById(R.id.xn_tv_camera).performClick();
            camera = shadowOf(chat).getNextStartedActivity();
            assertNotNull("nothing started", camera);
            assertEquals(RecordVideoActivity.class.getName(), camera.getComponent().getClassName());
            // The default passed here is true, so reading false shows the extra was set to false.
            assertFalse(camera.getBooleanExtra("isSupportRecord", true));
        } finally {
            f.close();
        }
    }

    /** The shortcut whose function is that name. */
    private static View find(View view, String functionName) {
        // Depth-first and parent before children: returns the first view whose tag is a
        // FunctionSettingsBody with that functionName, or null when no view has one.
        if (view.getTag() instanceof FunctionSettingsBody
                && functionName.equals(((FunctionSettingsBody) view.getTag()).functionName)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), functionName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs pending main-looper work through both ShadowLooper calls, then sleeps 50 ms so
     * background threads get time to post their results.
     */
    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
