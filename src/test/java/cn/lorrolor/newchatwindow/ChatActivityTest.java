package cn.lorrolor.newchatwindow;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightTextView;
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
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat window's jobs, as a host app drives them: it initialises the SDK against the stand-in
 * chat server, logs in and opens the window with startChat; the window gets its settings and an
 * agent. Then a text typed into the input panel reaches the agent side, and what the agent says
 * shows in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private ChatServerStandIn server;
    private Activity host;
    private ActivityController<ChatActivity> window;
    private ChatActivity chat;
    private long end;

    @Before
    public void openTheWindow() throws Exception {
        // A fresh SDK logged in; the user has already allowed storage, which startChat asks for; the window
        // gets its settings, connects and is given an agent.
        ChatWindowFixture f = ChatWindowFixture.loggedIn().open("");
        server = f.server;
        host = f.host;
        window = f.window;
        chat = f.chat;
        end = System.currentTimeMillis() + 30000;
    }

    @After
    public void closeTheWindow() {
        if (window != null) {
            window.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * One conversation, as the SDK keeps one login per process: the visitor's text goes out and
     * shows on the right, the agent's answer shows on the left. Closed with the back key and opened
     * again with startChat, the window asks for an agent (3003) and both come back.
     */
    @Test
    public void aTextTypedInThePanelReachesTheAgentTheAnswerShowsAndBothAreBackWhenReopened() throws Exception {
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
        }
        assertEquals("My order is late", text);
        assertTrue(rowShows(RightTextView.class, "My order is late"));

        server.agentSay(null, "What can I do for you?");
        boolean shown = false;
        while (!shown && System.currentTimeMillis() < end) {
            idle();
            shown = rowShows(LeftTextView.class, "What can I do for you?");
        }
        assertTrue(shown);

        // With the plus panel open below the input row, the rows still show above it.
        chat.findViewById(R.id.btn_plus).performClick();
        idle();
        assertTrue(rowShows(RightTextView.class, "My order is late"));
        assertTrue(rowShows(LeftTextView.class, "What can I do for you?"));

        while (!chat.isFinishing()) {
            assertTrue(System.currentTimeMillis() < end);
            chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        window.pause().stop().destroy();
        since = server.receivedCount();
        Lorrolor.getInstance().startChat(host, "", ChatWindowFixture.SITE + "_template_1");
        window = Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        chat = window.get();
        end = System.currentTimeMillis() + 30000;
        while (server.received("im:3003", since).length() == 0
                || !server.currentConverid().equals(GlobalUtilFactory.getGlobalUtil().converId)) {
            assertTrue("no agent after reopening", System.currentTimeMillis() < end);
            idle();
        }
        idle();
        edit = chat.findViewById(R.id.et_sendmessage);
        edit.setText("One more thing");
        chat.findViewById(R.id.btn_send).performClick();
        while (!rowShows(RightTextView.class, "One more thing")) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
        // the pull-down that loads the earlier messages above it (local history loads on the first pull),
        // while a finger drags the list; they show once it lets go
        XNPullRecyclerView pull = chat.findViewById(R.id.pull_recyclerview);
        int rows = pull.getRecyclerView().getAdapter().getItemCount();
        drag(pull, MotionEvent.ACTION_DOWN, 0);
        drag(pull, MotionEvent.ACTION_MOVE, -100);
        assertEquals(RecyclerView.SCROLL_STATE_DRAGGING, pull.getRecyclerView().getScrollState());
        chat.onRefresh();
        while (pull.getRecyclerView().getAdapter().getItemCount() <= rows) {
            assertTrue("the earlier messages are not loaded", System.currentTimeMillis() < end);
            idle();
        }
        drag(pull, MotionEvent.ACTION_UP, -100);
        while (!rowShows(RightTextView.class, "My order is late") || !rowShows(LeftTextView.class, "What can I do for you?")
                || !rowShows(RightTextView.class, "One more thing")) {
            assertTrue("the earlier messages are not back", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Plain texts with words of the rich-text and card formats ("text", "message", "blocks") show as they are. */
    @Test
    public void plainTextsWithWordsOfTheMessageFormatsShow() throws Exception {
        EditText edit = chat.findViewById(R.id.et_sendmessage);
        edit.setText("Where is the text of my invoice?");
        chat.findViewById(R.id.btn_send).performClick();
        server.agentSay(null, "Leave a message, nothing blocks it");
        while (!rowShows(RightTextView.class, "Where is the text of my invoice?")
                || !rowShows(LeftTextView.class, "Leave a message, nothing blocks it")) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    /** A row of that kind in the chat list shows the text. */
    private boolean rowShows(Class<? extends View> kind, String text) {
        RecyclerView list = ((XNPullRecyclerView) chat.findViewById(R.id.pull_recyclerview)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (kind.isInstance(row)) {
                CharSequence shown = row instanceof LeftTextView ? ((LeftTextView) row).tvContent.getText()
                        : ((RightTextView) row).tvContent.getText();
                if (shown.toString().contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A touch on the list, dy pixels above its middle's y. */
    private static void drag(View list, int action, int dy) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, list.getWidth() / 2f, list.getHeight() / 2f + dy, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
