package cn.lorrolor.picture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftImageView;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;

import com.lorrolor.xnchatui.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pictures the agent sent, viewed full screen: a tap on a picture row of the chat window opens
 * ShowPictureListActivity at that picture; a swipe goes to the next; a long press offers to save,
 * and saving writes the picture into the shared Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPictureListActivityTest {

    /**
     * Site id for initSDK in the second test, which sets up the SDK itself instead of through the
     * fixture.
     */
    private static final String SITE = "kf_9001";

    @Test
    public void aPictureInTheChatOpensFullScreenSwipesAndSaves() throws Exception {
        // Robolectric's environment is set to report external storage as mounted before anything
        // is saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatWindowFixture f = ChatWindowFixture.loggedIn();
        ChatServerStandIn server = f.server;
        // One 30-second deadline for every wait in this test, so the total wait is bounded, not
        // each loop on its own.
        long end = System.currentTimeMillis() + 30000;
        try {
            ChatActivity chat = f.open("").chat;

            // The agent sends two pictures it put on the file server, one after the other shows.
            byte[] second = png(Color.YELLOW);
            List<LeftImageView> rows = new ArrayList<>();
            // Pictures are sent one at a time, and each waits until the row count rises above
            // shown, so rows come in sending order and the first row is the magenta picture.
            for (byte[] data : new byte[][]{png(Color.MAGENTA), second}) {
                int shown = rows.size();
                String url = server.agentUpload("agent.png", "image/png", data);
                // Type 12 message whose url and sourceurl both point at the uploaded file.
                server.agentSend(null, new JSONObject().put("msgtype", 12).put("url", url).put("sourceurl", url));
                while (rows.size() == shown && System.currentTimeMillis() < end) {
                    idle();
                    rows = pictureRows(chat);
                }
            }
            // Fails here if the deadline ran out before both rows showed.
            assertEquals(2, rows.size());
            rows.get(0).ivPicture.performClick();
            Intent viewer = shadowOf(chat).getNextStartedActivity();
            assertEquals(ShowPictureListActivity.class.getName(), viewer.getComponent().getClassName());

            ShowPictureListActivity pictures = Robolectric.buildActivity(ShowPictureListActivity.class, viewer).setup().get();
            TextView index = (TextView) pictures.findViewById(R.id.tv_picture_index);
            // The viewer opened on the first of the two pictures, so its index reads 1 of 2.
            assertEquals("1/2", index.getText().toString());
            ViewPager pager = (ViewPager) pictures.findViewById(R.id.vp_picture_list);
            // No smooth scroll, so the page changes without running an animation.
            pager.setCurrentItem(1, false);
            idle();
            assertEquals("2/2", index.getText().toString());

            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
            View page = currentPage(pager);
            // The long press goes to the cover view of the current page, which is the second
            // picture's.
            page.findViewById(R.id.item_viewpager_img_cover).performLongClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            dialog.findViewById(R.id.save_img).performClick();
            // Waits until the latest toast is the success text or the deadline passes.
            while (!"保存成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && System.currentTimeMillis() < end) {
                idle();
            }
            File[] written = saved.listFiles();
            // Exactly one file means the folder held nothing else and only this one save wrote to
            // it.
            assertEquals(1, written.length);
            // Byte equality with the yellow PNG shows the file is the picture on the current page,
            // stored unchanged.
            assertArrayEquals(second, java.nio.file.Files.readAllBytes(written[0].toPath()));
        } finally {
            f.close();
        }
    }

    /**
     * The single-picture viewer (the agent's photo): saving twice keeps the first copy and says it
     * is already there.
     */
    @Test
    public void savingAPictureAgainSaysItIsAlreadyThere() throws Exception {
        ChatSdk.reset();
        ChatServerStandIn server = ChatServerStandIn.start();
        long end = System.currentTimeMillis() + 20000;
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // A bare activity serves as the context for initSDK.
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Lorrolor.getInstance().initSDK(host, SITE, server.baseUrl());
            String url = server.agentUpload("photo.png", "image/png", png(Color.CYAN));
            // ShowPictureActivity takes the picture's address from the "picturesource" extra.
            ShowPictureActivity viewer = Robolectric.buildActivity(ShowPictureActivity.class,
                    new Intent().putExtra("picturesource", url)).setup().get();
            View photo = viewer.findViewById(R.id.iv_show_picture);
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            photo.performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.save_img).performClick();
            while (!"保存成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())) && System.currentTimeMillis() < end) {
                idle();
            }
            // Repeated after the loop so a run that hit the deadline fails here.
            assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
            File[] saved = pictures.listFiles();
            assertEquals(1, saved.length);
            // Kept to show later that the second save left the first file untouched.
            long firstSaved = saved[0].lastModified();

            photo.performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.save_img).performClick();
            // startsWith, since the toast text may go on after this prefix.
            while (!String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已存在该图片") && System.currentTimeMillis() < end) {
                idle();
            }
            assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已存在该图片"));
            assertEquals(1, pictures.listFiles().length);
            assertEquals(firstSaved, pictures.listFiles()[0].lastModified());
        } finally {
            server.stop();
        }
    }

    /** The pager made the pages 0 and 1 when it opened on page 0, in that order. */
    private static View currentPage(ViewPager pager) {
        // Fails fast unless the pager holds exactly the two pages, so a child's index matches its
        // page index.
        assertEquals(2, pager.getChildCount());
        return pager.getChildAt(pager.getCurrentItem());
    }

    /**
     * Collects only the picture rows currently attached to the RecyclerView, in child order; rows
     * scrolled out of it are not counted.
     */
    private static List<LeftImageView> pictureRows(ChatActivity chat) {
        // XNPullRecyclerView wraps the RecyclerView that holds the message rows.
        RecyclerView list = ((XNPullRecyclerView) chat.findViewById(R.id.pull_recyclerview)).getRecyclerView();
        List<LeftImageView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof LeftImageView) {
                rows.add((LeftImageView) list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Builds a 40 x 30 PNG filled with one colour; different colours give different bytes, so a
     * saved file can be matched to its picture. PNG is lossless, so the quality value of 100 does
     * not change the output.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Runs the tasks queued on the main looper, then sleeps 50 ms so work on other threads can
     * progress before the caller checks again.
     */
    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
