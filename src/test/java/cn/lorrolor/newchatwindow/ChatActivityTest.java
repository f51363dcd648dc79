package cn.lorrolor.newchatwindow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.standin.ChatServerStandIn;

import com.lorrolor.xnchatui.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat window's job: a host app initialises the SDK against the stand-in chat server, logs in,
 * opens the chat window with startChat; the window gets its settings and an agent, and a text typed
 * into the input panel reaches the agent side.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static final String SITE = "kf_9001";

    @Test
    public void openTheChatWindowAndSendAText() throws Exception {
        ChatServerStandIn server = ChatServerStandIn.start();
        ActivityController<ChatActivity> window = null;
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            final CountDownLatch inited = new CountDownLatch(1);
            Lorrolor.getInstance().initSDK(host, SITE, server.baseUrl(), new LorrolorCoreCallback() {
                public void successed() {
                    inited.countDown();
                }

                public void failed(int errorCode) {
                }
            });
            awaitOnMain(inited, 20);
            final CountDownLatch loggedIn = new CountDownLatch(1);
            Lorrolor.getInstance().login("u1", "Ann", new LorrolorCoreCallback() {
                public void successed() {
                    loggedIn.countDown();
                }

                public void failed(int errorCode) {
                }
            });
            awaitOnMain(loggedIn, 20);

            // The user has already allowed storage, which startChat asks for.
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Lorrolor.getInstance().startChat(host, "", SITE + "_template_1");
            Intent started = shadowOf(host).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(host.getPackageName() + ".chatwindow", started.getAction());
            window = Robolectric.buildActivity(ChatActivity.class, started).setup();
            ChatActivity chat = window.get();

            // The window gets its settings, connects and is given an agent.
            long end = System.currentTimeMillis() + 20000;
            while (server.currentConverid() == null && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(50);
            }
            assertNotNull("no conversation", server.currentConverid());
            idle();
            assertEquals(View.VISIBLE, chat.findViewById(R.id.nt_chat_operator).getVisibility());

            int since = server.receivedCount();
            EditText edit = chat.findViewById(R.id.et_sendmessage);
            edit.setText("My order is late");
            chat.findViewById(R.id.btn_send).performClick();
            assertEquals("", edit.getText().toString());
            String text = null;
            while (text == null && System.currentTimeMillis() < end) {
                idle();
                JSONArray im = server.received("im", since);
                for (int i = 0; i < im.length(); i++) {
                    JSONObject detail = im.getJSONObject(i).getJSONObject("detail");
                    if (detail.has("text")) {
                        text = detail.getString("text");
                    }
                }
                Thread.sleep(50);
            }
            assertEquals("My order is late", text);
        } finally {
            if (window != null) {
                window.pause().stop().destroy();
            }
            server.stop();
        }
    }

    private static void awaitOnMain(CountDownLatch latch, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!latch.await(50, TimeUnit.MILLISECONDS)) {
            idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
