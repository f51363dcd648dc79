package cn.lorrolor.album;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import cn.lorrolor.standin.ChatServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending a picture from the album: the function bar's album entry opens ShowAlbumActivity, which
 * asks the system picker; the chosen picture is uploaded and sent into the conversation. The chat
 * window's part (IM connection as ChatActivity opens it, the agent request) is done here directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAlbumActivityTest {

    @Test
    public void aPictureChosenInTheAlbumReachesTheAgentSide() throws Exception {
        // This test uses no rule, so it resets the SDK itself and stops the server in finally.
        cn.lorrolor.ChatSdk.reset();
        ChatServerStandIn server = ChatServerStandIn.start();
        try {
            // A device with its shared storage mounted, where the SDK keeps its pictures.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Application app = RuntimeEnvironment.getApplication();
            String converid = cn.lorrolor.ChatSdk.conversation(server);

            File picture = new File(app.getCacheDir(), "album_pick.png");
            // A real 64x48 PNG in the cache directory; the picker's answer hands back its file
            // URI.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            FileOutputStream out = new FileOutputStream(picture);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            // Events counted before the album opens are skipped, so earlier traffic cannot satisfy
            // the waits below.
            int since = server.receivedCount();
            Activity album = Robolectric.buildActivity(ShowAlbumActivity.class).setup().get();
            ShadowActivity shadow = shadowOf(album);
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // The album activity finishes as soon as the pick comes back.
            assertTrue(album.isFinishing());

            JSONObject upload = server.awaitReceived("upload", since, 20000).getJSONObject("detail");
            assertEquals("image", upload.getString("kind"));
            JSONObject sent = server.awaitReceived("im:3006", since, 20000).getJSONObject("detail").getJSONObject("body");
            // msgtype 12 is the picture message; its sourceurl must be the uploaded file's url.
            assertEquals(12, sent.getInt("msgtype"));
            assertEquals(converid, sent.getString("converid"));
            assertEquals(upload.getString("url"), sent.getString("sourceurl"));
        } finally {
            server.stop();
        }
    }
}
