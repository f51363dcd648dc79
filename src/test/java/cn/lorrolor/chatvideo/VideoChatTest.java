package cn.lorrolor.chatvideo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.videochat.VideoChatProxy;

import com.lorrolor.xnchatui.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video chat with the agent, from the chat window: the visitor's call (VideoWaitingActivity) sends
 * the request to the agent side; the agent side's answers (6302 accept or refuse, 6303 hang-up)
 * come back through the chat window to the waiting screen, and an accepted call opens
 * ChatVideoActivity in the video channel (the stand-in NtChatAgora).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoChatTest {

    private ChatWindowFixture f;
    private ChatServerStandIn server;
    private ActivityController<ChatActivity> window;
    private ChatActivity chat;
    /**
     * The conversation id the server reported once the window had its conversation; later requests
     * and replies must carry it.
     */
    private String converid;
    /**
     * Wall-clock deadline, 30 s after setup, shared by every wait in the test.
     */
    private long end;

    @Before
    public void openTheWindow() throws Exception {
        // Makes the external storage state read as mounted before the window opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        f = ChatWindowFixture.loggedIn();
        server = f.server;
        end = System.currentTimeMillis() + 30000;
        Activity host = f.host;
        // The device can play the ring tone (Robolectric's player knows only sources it is told of).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + host.getPackageName() + "/" + R.raw.ring),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Granted before the window opens, so the waiting and call screens do not stop for a
        // permission request.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The controller is kept as window and its activity as chat; started activities are read
        // from chat.
        window = f.open("").window;
        chat = window.get();
        // The window has its conversation once the SDK has taken the agent side's 5001.
        while (NSDKMsgUtils.getInstance().getCurrentConversationInfo() == null && System.currentTimeMillis() < end) {
            idle();
        }
        // Read after the wait, because the server assigns the id during the login work the loop
        // waited for.
        converid = server.currentConverid();
        assertNotNull(converid);
        idle();
    }

    @After
    public void closeTheWindow() {
        f.close();
    }

    /**
     * The visitor calls; the request reaches the agent side, whose acceptance opens the call; the
     * visitor's hang-up reaches the agent side.
     */
    @Test
    public void theAgentAcceptsTheVisitorsCallAndTheCallOpens() throws Exception {
        // Counts messages first, so the await below matches only the 3301 sent by this call.
        int since = server.receivedCount();
        VideoWaitingActivity waiting = calling();
        JSONObject got = server.awaitReceived("im:3301", since, 20000);
        assertNotNull("no 3301", got);
        JSONObject request = got.getJSONObject("detail").getJSONObject("body");
        assertEquals(converid, request.getString("converid"));
        // The task id ties later agent notices and visitor replies to this call.
        String taskid = request.getString("taskid");
        assertFalse(taskid.isEmpty());

        // A 6302 whose taskid matches and whose operation is 2 is what this test treats as
        // acceptance.
        server.agentNotify(converid, 6302, new JSONObject().put("taskid", taskid).put("operation", 2)
                .put("description", "accepted"));
        Intent call = null;
        // The acceptance is handled asynchronously, so this polls the waiting screen until it
        // starts the call screen.
        while (call == null && System.currentTimeMillis() < end) {
            idle();
            call = shadowOf(waiting).getNextStartedActivity();
        }
        assertNotNull("the call screen did not open", call);
        assertEquals(ChatVideoActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(waiting.isFinishing());

        // setup drives the call screen through create, start and resume; the proxy must then
        // report a call in progress.
        ChatVideoActivity video = Robolectric.buildActivity(ChatVideoActivity.class, call).setup().get();
        assertTrue(VideoChatProxy.getInstance().isStarting());
        // The call's time shows and counts on.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("00:02", ((TextView) video.findViewById(R.id.tv_chat_video_time)).getText().toString());
        // The chat window shows that a call is on; its hint goes back to the call screen.
        View hint = chat.findViewById(R.id.nt_tv_chat_video_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals(ChatVideoActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

        since = server.receivedCount();
        // Ends the call the way its button would; the proxy must stop and the screen finish at
        // once.
        video.onEncCallClicked(video.findViewById(R.id.tv_chat_video_kf_name));
        assertFalse(VideoChatProxy.getInstance().isStarting());
        assertTrue(video.isFinishing());
        JSONObject leave = server.awaitReceived("im:3303", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(converid, leave.getString("converid"));
        // The 3303 carries the same task id as the original 3301.
        assertEquals(taskid, leave.getString("taskid"));
    }

    /** The agent calls: the answer screen rings in the chat window; answering reaches the agent side. */
    @Test
    public void theAgentCallsAndTheVisitorAnswers() throws Exception {
        // Task id "task_agent_1" is what the visitor's 3302 reply must later echo back.
        server.agentNotify(converid, 6301, new JSONObject().put("taskid", "task_agent_1").put("tasktype", 2)
                .put("description", "Agent Bo invites you to a video chat"));
        Intent ring = null;
        while (ring == null && System.currentTimeMillis() < end) {
            idle();
            ring = shadowOf(chat).getNextStartedActivity();
        }
        assertNotNull("no answer screen", ring);
        // Built by hand from the started intent; the description in the notice becomes the
        // screen's hint text.
        ActivityController<VideoWaitingActivity> screen = Robolectric.buildActivity(VideoWaitingActivity.class, ring).setup();
        VideoWaitingActivity waiting = screen.get();
        assertEquals("Agent Bo invites you to a video chat",
                ((TextView) waiting.findViewById(R.id.nt_tv_video_waiting_kf_hint)).getText().toString());
        View answer = waiting.findViewById(R.id.nt_iv_video_waiting_answer);
        assertEquals(View.VISIBLE, answer.getVisibility());

        int since = server.receivedCount();
        answer.performClick();
        JSONObject reply = server.awaitReceived("im:3302", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(2, reply.getInt("operation"));
        assertEquals("task_agent_1", reply.getString("taskid"));
        assertEquals(ChatVideoActivity.class.getName(),
                shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waiting.isFinishing());
        // Ends the screen's lifecycle here, so it does not stay alive while the test waits on the
        // chat window.
        screen.pause().stop().destroy();
        // Besides the 3302, answering also sends this text as a chat message.
        agentSideGets(chat.getString(R.string.nt_answer_video_chat));
    }

    /**
     * A call that does not happen: the agent refuses (the screen closes, no call opens), the agent
     * hangs up while it rings (the screen closes), the visitor gives up (the refusal reaches the
     * agent side).
     */
    @Test
    public void aCallRefusedHungUpOrGivenUpClosesTheWaitingScreen() throws Exception {
        int since = server.receivedCount();
        VideoWaitingActivity refused = calling();
        String taskid = server.awaitReceived("im:3301", since, 20000).getJSONObject("detail")
                .getJSONObject("body").getString("taskid");
        // Operation 3 is a refusal: the screen must finish and start no call screen.
        server.agentNotify(converid, 6302, new JSONObject().put("taskid", taskid).put("operation", 3)
                .put("description", "The agent is busy"));
        awaitFinishing(refused);
        assertNull(shadowOf(refused).getNextStartedActivity());
        destroy(refused);

        since = server.receivedCount();
        VideoWaitingActivity hungUp = calling();
        taskid = server.awaitReceived("im:3301", since, 20000).getJSONObject("detail")
                .getJSONObject("body").getString("taskid");
        // A 6303 while the screen is still ringing closes it just as a refusal does.
        server.agentNotify(converid, 6303, new JSONObject().put("taskid", taskid).put("userid", "agent")
                .put("description", "hung up"));
        awaitFinishing(hungUp);
        destroy(hungUp);

        since = server.receivedCount();
        VideoWaitingActivity givenUp = calling();
        // Giving up is sent as a 3302 with operation 3.
        givenUp.findViewById(R.id.nt_iv_video_waiting_exit).performClick();
        assertTrue(givenUp.isFinishing());
        JSONObject refusal = server.awaitReceived("im:3302", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(3, refusal.getInt("operation"));
        assertEquals(converid, refusal.getString("converid"));
        // Waits for two 3006 texts: the agent's refusal description and the visitor's rejection
        // string.
        agentSideGets("The agent is busy", chat.getString(R.string.nt_reject_video_chat));
    }

    /**
     * Polls until the activity finishes or the deadline passes; the final assertion then fails
     * when the deadline was reached.
     */
    private void awaitFinishing(Activity activity) throws InterruptedException {
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Maps each waiting screen built by calling() to its controller, so destroy can finish the
     * lifecycle of the screen it was given.
     */
    private final java.util.Map<Activity, ActivityController<VideoWaitingActivity>> screens = new java.util.HashMap<>();

    private void destroy(Activity activity) {
        // Only screens made by calling() have an entry; removing the entry also keeps the map from
        // holding finished screens.
        screens.remove(activity).pause().stop().destroy();
    }

    /** Waits until the agent side has the visitor's texts. */
    private void agentSideGets(String... texts) throws Exception {
        for (String text : texts) {
            boolean got = false;
            while (!got && System.currentTimeMillis() < end) {
                idle();
                JSONArray docs = server.received("im:3006", 0);
                for (int i = 0; i < docs.length() && !got; i++) {
                    got = text.equals(docs.getJSONObject(i).getJSONObject("detail").optString("text"));
                }
            }
            assertTrue("the agent side did not get " + text, got);
        }
    }

    /**
     * Starts the waiting screen in call mode from the chat window and builds it from the recorded
     * intent. It then idles once so the screen's start-up work runs before the caller waits for
     * the 3301.
     */
    private VideoWaitingActivity calling() throws InterruptedException {
        VideoWaitingActivity.startActivity(chat, VideoWaitingActivity.ACTIVITY_TYPE_CALL, converid, "");
        Intent intent = shadowOf(chat).getNextStartedActivity();
        ActivityController<VideoWaitingActivity> screen = Robolectric.buildActivity(VideoWaitingActivity.class, intent).setup();
        screens.put(screen.get(), screen);
        idle();
        return screen.get();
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
