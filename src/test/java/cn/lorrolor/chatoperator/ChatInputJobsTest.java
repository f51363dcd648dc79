package cn.lorrolor.chatoperator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.chatoperator.emoji.EmojiFragment;
import cn.lorrolor.chatoperator.plus.PlusFuncFragment;
import cn.lorrolor.chatoperator.stt.SttEditFragment;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftVoiceView;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The input panel's jobs, as a visitor uses the chat window a host app opened against the stand-in
 * chat server: a voice message recorded with the hold-to-talk button, speech turned into text,
 * emoji picked from the shortcut bar, and the record-audio permission these ask for. The device's
 * microphone is {@link MicrophoneShadow}; its speech recogniser is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class ChatInputJobsTest {

    private static final String SITE = "kf_9001";
    /**
     * All three are granted together, so the voice paths never stop at a permission prompt.
     */
    private static final String[] VOICE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ChatServerStandIn server;
    private ActivityController<ChatActivity> window;
    private ChatActivity chat;
    private Activity host;
    private long end;

    @Before
    public void startTheSdk() throws Exception {
        // The device's shared storage is mounted (the SDK keeps its media there).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatWindowFixture f = ChatWindowFixture.loggedIn();
        server = f.server;
        host = f.host;
        // This test's own 30-second deadline, apart from the fixture's.
        end = System.currentTimeMillis() + 30000;
        // The device has a speech recognition service.
        ResolveInfo speech = new ResolveInfo();
        speech.serviceInfo = new ServiceInfo();
        speech.serviceInfo.packageName = "com.example.speech";
        speech.serviceInfo.name = "com.example.speech.Recognizer";
        // Without a resolvable recognition service, the speech-to-text paths see no recogniser on
        // the device.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), speech);
    }

    /** The host app opens the chat window; it gets its settings and an agent. */
    private void openTheWindow() throws Exception {
        Lorrolor.getInstance().startChat(host, "", SITE + "_template_1");
        Intent started = shadowOf(host).getNextStartedActivity();
        window = Robolectric.buildActivity(ChatActivity.class, started).setup();
        chat = window.get();
        while (server.currentConverid() == null && System.currentTimeMillis() < end) {
            idle();
        }
        assertNotNull("no conversation", server.currentConverid());
        idle();
    }

    @After
    public void closeTheWindow() throws Exception {
        if (window != null) {
            window.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * J11: in voice mode the visitor holds the talk button over a second and lets go: the recording
     * is uploaded and reaches the agent side as a voice message; a voice the agent sends is
     * downloaded when tapped and played.
     */
    @Test
    public void aHeldVoiceReachesTheAgentAndTheAgentsVoicePlays() throws Exception {
        openTheWindow();
        shadowOf(chat.getApplication()).grantPermissions(VOICE_PERMISSIONS);
        pickPlusFunction(R.string.xn_function_voice);
        TextView talk = chat.findViewById(R.id.btn_voice_record);
        assertEquals(View.VISIBLE, talk.getVisibility());
        int since = server.receivedCount();
        touch(talk, MotionEvent.ACTION_DOWN);
        // 1300 ms is past the one-second minimum, so the recording counts as sent.
        holdFor(1300);
        assertEquals(chat.getString(R.string.xn_sdk_loosestop), talk.getText().toString());
        touch(talk, MotionEvent.ACTION_UP);
        JSONObject voice = awaitVisitorMessage(since, 13);
        JSONArray uploads = server.received("upload", since);
        assertEquals(1, uploads.length());
        JSONObject upload = uploads.getJSONObject(0).getJSONObject("detail");
        assertEquals("voice", upload.getString("kind"));
        // The uploaded size must equal the microphone shadow's sound, so the bytes are those
        // recorded.
        assertEquals(MicrophoneShadow.SOUND.length, upload.getInt("size"));
        assertEquals(upload.getString("url"), voice.getString("url"));
        // The voice message carries the uploaded file name as its text.
        assertEquals(upload.getString("fileName"), voice.getString("message"));

        String sound = "#!AMR\nthe agent's voice";
        server.serve("/agent-voice/reply.amr", sound);
        agentSays(new JSONObject().put("msgtype", 13).put("message", "reply.amr").put("duration", 2)
                .put("url", server.baseUrl() + "/agent-voice/reply.amr"));
        LeftVoiceView row = null;
        while (row == null && System.currentTimeMillis() < end) {
            idle();
            row = (LeftVoiceView) listRow(LeftVoiceView.class);
        }
        assertNotNull("the agent's voice is not listed", row);
        final MediaPlayer[] player = new MediaPlayer[1];
        // Captures the player the SDK creates, so the test can check what it plays.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                player[0] = mp;
            }
        });
        // The file is expected in the SDK's audio folder under the message's name. The 2000 ms
        // media info lets the shadow player prepare and start it.
        File local = new File(GlobalUtilFactory.getGlobalUtil().audiodir, "reply.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        row.rlVoice.performClick();
        while (player[0] == null && System.currentTimeMillis() < end) {
            idle();
        }
        assertNotNull("nothing played", player[0]);
        assertEquals(sound, new String(readAll(local), "UTF-8"));
        assertEquals(DataSource.toDataSource(local.getAbsolutePath()), shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
    }

    /**
     * A hold under a second is not sent, nor one released after sliding the finger up; neither
     * reaches the file server or the agent side.
     */
    @Test
    public void aVoiceTooShortOrSlidUpIsNotSent() throws Exception {
        openTheWindow();
        shadowOf(chat.getApplication()).grantPermissions(VOICE_PERMISSIONS);
        pickPlusFunction(R.string.xn_function_voice);
        TextView talk = chat.findViewById(R.id.btn_voice_record);
        int since = server.receivedCount();
        // First case: a press at y 500 released at once, well under a second.
        touch(talk, MotionEvent.ACTION_DOWN, 500);
        idle();
        touch(talk, MotionEvent.ACTION_UP, 500);
        // Waits before the second press, so the first press cannot merge with it.
        holdFor(1300);
        touch(talk, MotionEvent.ACTION_DOWN, 500);
        holdFor(1300);
        // Second case: the finger slides 250 px up while held; the button then asks to release.
        touch(talk, MotionEvent.ACTION_MOVE, 250);
        idle();
        assertEquals(chat.getString(R.string.xn_releasetotalk), talk.getText().toString());
        // Released after sliding up, the recording is dropped and the button goes back to "press
        // to talk".
        touch(talk, MotionEvent.ACTION_UP, 250);
        holdFor(500);
        assertEquals(chat.getString(R.string.xn_sdk_presstalk), talk.getText().toString());
        assertEquals(0, server.received("upload", since).length());
        assertEquals(0, server.received("im:3006", since).length());
    }

    /**
     * J13: the visitor switches to voice input and taps talk; what the speech recogniser heard
     * lands in the input box and is sent from there.
     */
    @Test
    public void spokenWordsLandInTheBoxAndAreSent() throws Exception {
        openTheWindow();
        shadowOf(chat.getApplication()).grantPermissions(VOICE_PERMISSIONS);
        View voiceInput = chat.findViewById(R.id.btn_voice);
        assertEquals(View.VISIBLE, voiceInput.getVisibility());
        voiceInput.performClick();
        idle();
        ShadowSpeechRecognizer recogniser = startTalking();
        recogniser.triggerOnReadyForSpeech(new Bundle());
        Bundle heard = new Bundle();
        // The recogniser's answer is a list of candidates; here there is one.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("我要退货")));
        recogniser.triggerOnResults(heard);
        idle();
        EditText edit = chat.findViewById(R.id.et_sendmessage);
        assertEquals("我要退货", edit.getText().toString());
        TextView guide = fragment(SttEditFragment.class).getView().findViewById(R.id.tv_voice_guide);
        assertEquals(chat.getString(R.string.xn_sdk_voice_start_recode), guide.getText().toString());
        int since = server.receivedCount();
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("我要退货", awaitVisitorMessage(since, 11).getString("message"));
    }

    /** Where the site sends speech directly, the visitor taps the talk bar and what was heard is sent. */
    @Test
    public void inDirectModeSpokenWordsAreSentAtOnce() throws Exception {
        // Position 0 selects direct mode. The change is posted before the window opens, because
        // the window reads the settings as it opens.
        JSONObject settings = new JSONObject(http("GET", "/webChat/" + SITE + "/sdk", null)).getJSONObject("data");
        settings.getJSONObject("sdk").put("voice_recognition_position", 0);
        http("POST", "/agent/settings?siteid=" + SITE, settings);
        openTheWindow();
        shadowOf(chat.getApplication()).grantPermissions(VOICE_PERMISSIONS);
        View talk = chat.findViewById(R.id.btn_stt_direct);
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.performClick();
        idle();
        SpeechRecognizer recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = Shadow.extract(recogniser);
        assertNotNull("not listening", shadow.getLastRecognizerIntent());
        int since = server.receivedCount();
        shadow.triggerOnReadyForSpeech(new Bundle());
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("发票开错了")));
        shadow.triggerOnResults(heard);
        assertEquals("发票开错了", awaitVisitorMessage(since, 11).getString("message"));
        // In direct mode nothing is typed; the input box stays empty.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
    }

    /** A network failure of the recogniser is told in the panel; nothing is typed or sent. */
    @Test
    public void aRecogniserNetworkErrorIsToldAndNothingIsSent() throws Exception {
        openTheWindow();
        shadowOf(chat.getApplication()).grantPermissions(VOICE_PERMISSIONS);
        chat.findViewById(R.id.btn_voice).performClick();
        idle();
        int since = server.receivedCount();
        ShadowSpeechRecognizer recogniser = startTalking();
        recogniser.triggerOnReadyForSpeech(new Bundle());
        // Only the network error is triggered, never results, so nothing can reach the box.
        recogniser.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        TextView guide = fragment(SttEditFragment.class).getView().findViewById(R.id.tv_voice_guide);
        assertEquals(chat.getString(R.string.xn_voice_error_net_invalid), guide.getText().toString());
        assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
        assertEquals(0, server.received("im:3006", since).length());
    }

    /** J14: an emoji picked in the panel goes into the input box and reaches the agent with the text. */
    @Test
    public void aPickedEmojiGoesIntoTheBoxAndReachesTheAgent() throws Exception {
        openTheWindow();
        pickShortcut(R.string.xn_function_emoji);
        EditText edit = chat.findViewById(R.id.et_sendmessage);
        edit.append("Thanks");
        pickEmoji(0);
        // Emoji 0 goes in as "[微笑]" plus a space; the sent text has the trailing space trimmed.
        assertEquals("Thanks[微笑] ", edit.getText().toString());
        int since = server.receivedCount();
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("Thanks[微笑]", awaitVisitorMessage(since, 11).getString("message"));
    }

    /** The panel's delete key takes the whole emoji just picked (with its space), else one character. */
    @Test
    public void theEmojiDeleteKeyTakesAWholeTagOrOneCharacter() throws Exception {
        openTheWindow();
        pickShortcut(R.string.xn_function_emoji);
        EditText edit = chat.findViewById(R.id.et_sendmessage);
        edit.append("ok");
        pickEmoji(0);
        // The cursor sits at the end, so the delete key acts on what was just picked.
        assertEquals(edit.length(), edit.getSelectionStart());
        // Cell 20 is the delete key. The first press takes "[微笑] " whole; the next takes one
        // character.
        pickEmoji(20);
        assertEquals("ok", edit.getText().toString());
        pickEmoji(20);
        assertEquals("o", edit.getText().toString());
    }

    /**
     * J6: the record-audio permission is asked for when the visitor first holds the talk button;
     * once it is refused for good, holding the button says so and records and sends nothing.
     */
    @Test
    public void theRecordAudioPermissionIsAskedAndItsRefusalHandled() throws Exception {
        openTheWindow();
        pickPlusFunction(R.string.xn_function_voice);
        TextView talk = chat.findViewById(R.id.btn_voice_record);
        int since = server.receivedCount();
        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_UP);
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        assertNotNull("nothing asked", asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(chat.getString(R.string.xn_sdk_presstalk), talk.getText().toString());

        // The visitor refused and ticked "don't ask again" (no rationale is due); the next hold, a
        // second later.
        holdFor(1100);
        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_UP);
        idle();
        // The same request object means no second permission request was made.
        assertSame("asked again", asked, shadowOf(chat).getLastRequestedPermission());
        assertEquals(chat.getString(R.string.xn_toast_authority), ShadowToast.getTextOfLatestToast());
        assertEquals(chat.getString(R.string.xn_sdk_presstalk), talk.getText().toString());
        assertEquals(0, server.received("upload", since).length());
        assertEquals(0, server.received("im:3006", since).length());
    }

    /** The visitor taps talk in the voice-input panel; the recogniser it started. */
    private ShadowSpeechRecognizer startTalking() throws Exception {
        fragment(SttEditFragment.class).getView().findViewById(R.id.btn_talk).performClick();
        idle();
        SpeechRecognizer recogniser = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull("no recogniser", recogniser);
        ShadowSpeechRecognizer shadow = Shadow.extract(recogniser);
        assertNotNull("not listening", shadow.getLastRecognizerIntent());
        return shadow;
    }

    /** The visitor taps the emoji panel's cell at that position on its first page. */
    private void pickEmoji(int at) throws Exception {
        ViewPager pages = fragment(EmojiFragment.class).getView().findViewById(R.id.vp_contains);
        GridView grid = (GridView) pages.getChildAt(0);
        grid.performItemClick(grid, at, at);
        idle();
    }

    /** The visitor taps the function of that name in the shortcut bar under the input box. */
    private void pickShortcut(int nameRes) throws Exception {
        String name = chat.getString(nameRes);
        GridView bar = chat.findViewById(R.id.nt_chat_grid_bottom_navigation);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The grid creates its child views only once measured and laid out; without this
        // getChildCount is 0.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1080, 300);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View icon = bar.getChildAt(i).findViewById(R.id.iv_item_shortcut);
            if (name.equals(((FunctionSettingsBody) icon.getTag()).functionName)) {
                icon.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + name + " in the shortcut bar");
    }

    /** The visitor opens the plus panel and taps the function of that name. */
    private void pickPlusFunction(int nameRes) throws Exception {
        String name = chat.getString(nameRes);
        chat.findViewById(R.id.btn_plus).performClick();
        idle();
        PlusFuncFragment plus = fragment(PlusFuncFragment.class);
        ViewPager pages = plus.getView().findViewById(R.id.vp_contains);
        // Only pages the ViewPager has already created are searched.
        for (int i = 0; i < pages.getChildCount(); i++) {
            GridView grid = (GridView) pages.getChildAt(i);
            ListAdapter funcs = grid.getAdapter();
            for (int at = 0; at < funcs.getCount(); at++) {
                if (name.equals(((FunctionSettingsBody) funcs.getItem(at)).functionName)) {
                    grid.performItemClick(grid, at, at);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no " + name + " in the plus panel");
    }

    private <T extends Fragment> T fragment(Class<T> kind) {
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    private static void touch(View v, int action) {
        touch(v, action, 10);
    }

    private static void touch(View v, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Touches land at x 10; only y varies, so a smaller y is a slide up.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The agent side says this 5003 body through its console (POST /agent/say). */
    private void agentSays(JSONObject message) throws Exception {
        http("POST", "/agent/say", message);
    }

    /** A request to the stand-in (its agent console or its REST paths); the answer's body. */
    private String http(String method, String path, JSONObject json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
        }
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        // Stops at end of stream (-1); a 0-byte read also ends the loop.
        while ((n = in.read(b)) > 0) {
            body.write(b, 0, n);
        }
        in.close();
        c.disconnect();
        return body.toString("UTF-8");
    }

    /** The finger stays down (or the visitor waits) that long: the SDK times recordings by the clock. */
    private static void holdFor(long ms) throws InterruptedException {
        // Wall-clock time must pass, since looper idling alone does not advance the clock the SDK
        // reads.
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            idle();
        }
    }

    /** A row of that kind in the chat list, or null. */
    private View listRow(Class<? extends View> kind) {
        RecyclerView list = ((XNPullRecyclerView) chat.findViewById(R.id.pull_recyclerview)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (kind.isInstance(list.getChildAt(i))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static byte[] readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The first 3006 message of that msgtype the agent side received since that index. */
    private JSONObject awaitVisitorMessage(int since, int msgtype) throws Exception {
        // Each pass idles first, so the SDK can flush its sends before the list is read.
        while (System.currentTimeMillis() < end) {
            idle();
            JSONArray im = server.received("im:3006", since);
            for (int i = 0; i < im.length(); i++) {
                JSONObject body = im.getJSONObject(i).getJSONObject("detail").getJSONObject("body");
                // optInt gives 0 for a missing msgtype, which never equals 11 or 13.
                if (body.optInt("msgtype") == msgtype) {
                    return body;
                }
            }
        }
        throw new AssertionError("the agent side got no message of type " + msgtype);
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads, such as uploads and socket sends, time to move.
        Thread.sleep(50);
    }
}
