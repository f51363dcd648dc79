package cn.lorrolor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.LifecycleHandler;

import com.lorrolor.xnchatui.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, the set-up of ChatActivityTest: a host activity inits the SDK against the stand-in
 * chat server, logs in and opens the chat window with startChat; the window gets an agent.
 */
public final class ChatWindowFixture extends ExternalResource {

    public static final String SITE = "kf_9001";

    public ChatServerStandIn server;
    public Activity host;
    public ActivityController<ChatActivity> window;
    public ChatActivity chat;
    /**
     * One deadline for the fixture's whole life, set when it is built: before, open and every
     * until share these 40 seconds.
     */
    private final long end = System.currentTimeMillis() + 40000;

    /** Reset SDK, stand-in started, SDK initialised and logged in (the window not yet open). */
    public static ChatWindowFixture loggedIn() throws Exception {
        ChatWindowFixture f = new ChatWindowFixture();
        // Called outside a rule, the caller owns the fixture and must call close.
        f.before();
        return f;
    }

    /** As a {@code @Rule}: {@link #loggedIn()} before each test, {@link #close()} after it. */
    @Override
    protected void before() throws Exception {
        ChatSdk.reset();
        // The SDK's foreground count is static too: an activity an earlier test left started would
        // keep this test's app "in the foreground".
        for (String count : new String[]{"started", "stopped"}) {
            Field field = LifecycleHandler.class.getDeclaredField(count);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        server = ChatServerStandIn.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch inited = new CountDownLatch(1);
        // failed does nothing, so a failing init shows up as the awaitOnMain timeout.
        Lorrolor.getInstance().initSDK(host, SITE, server.baseUrl(), new LorrolorCoreCallback() {
            public void successed() {
                inited.countDown();
            }

            public void failed(int errorCode) {
            }
        });
        // Waiting without idling would stall any callback posted to the main looper, which runs
        // here only when idled.
        awaitOnMain(inited);
        final CountDownLatch loggedIn = new CountDownLatch(1);
        Lorrolor.getInstance().login("u1", "Ann", new LorrolorCoreCallback() {
            public void successed() {
                loggedIn.countDown();
            }

            public void failed(int errorCode) {
            }
        });
        awaitOnMain(loggedIn);
        // Granted after login, so init and login run without this permission.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The host's startChat(goodsId, template); the window opens and is given an agent. */
    public ChatWindowFixture open(String goodsId) throws Exception {
        Lorrolor.getInstance().startChat(host, goodsId, SITE + "_template_1");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        // The window is started by an action made of the host package plus ".chatwindow", not by
        // class name.
        assertEquals(host.getPackageName() + ".chatwindow", started.getAction());
        // Robolectric does not launch started activities, so the window is built from the captured
        // intent.
        window = Robolectric.buildActivity(ChatActivity.class, started).setup();
        chat = window.get();
        until("a conversation", new Callable<Boolean>() {
            public Boolean call() {
                return server.currentConverid() != null;
            }
        });
        idle();
        // The operator panel shows only once the window has its settings and an agent.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.nt_chat_operator).getVisibility());
        return this;
    }

    @Override
    protected void after() {
        close();
    }

    public void close() {
        if (window != null) {
            // Torn down in lifecycle order, so the window's stop and destroy paths run.
            window.pause().stop().destroy();
        }
        server.stop();
    }

    /** The chat list's rows of a kind, laid out. */
    public <T extends View> List<T> rows(Class<T> kind) {
        RecyclerView list = ((XNPullRecyclerView) chat.findViewById(R.id.pull_recyclerview)).getRecyclerView();
        List<T> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (kind.isInstance(list.getChildAt(i))) {
                found.add(kind.cast(list.getChildAt(i)));
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (fails after the fixture's time limit). */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        while (!condition.call()) {
            // Checked before each idle, so a condition that already holds returns even after the
            // deadline.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    public void awaitOnMain(CountDownLatch latch) throws InterruptedException {
        while (!latch.await(50, TimeUnit.MILLISECONDS)) {
            idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    public static void idle() throws InterruptedException {
        // Both looper calls run posted work; the sleep gives background threads time to post more.
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(30);
    }
}
