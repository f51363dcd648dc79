package cn.lorrolor.newchatwindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.outer.OnSendMsgResultListener;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.leavemsg.LeaveMsgActivity;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;
import cn.lorrolor.newchatwindow.adapter.itemview.NSystemMsgView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightTextView;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.valuation.ValuationActivity;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation's jobs in the chat window, as a host app drives them (initSDK, login, startChat)
 * against the stand-in chat server: send status and resend (J16), robot to human (J18), leave a
 * message (J20), rate the conversation (J21), end and close (J22).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {

    /**
     * startChat is given SITE + "_template_1", and the no-evaluation test builds the settings path
     * it empties from the same value.
     */
    private static final String SITE = "kf_9001";

    private ChatServerStandIn server;
    private Activity host;
    /**
     * Stays null until openWindow runs, which teardown relies on.
     */
    private ActivityController<ChatActivity> window;
    private ChatActivity chat;
    /**
     * Deadline in milliseconds, set to 40 s at login and widened to 60 s by the resend test; each
     * wait loop asserts against it.
     */
    private long end;

    @Before
    public void logIn() throws Exception {
        ChatWindowFixture f = ChatWindowFixture.loggedIn();
        server = f.server;
        host = f.host;
        end = System.currentTimeMillis() + 40000;
    }

    @After
    public void closeTheWindow() {
        // A test that fails before openWindow leaves window null, and the null check
        // short-circuits before chat, also still null, is read.
        if (window != null && !chat.isDestroyed()) {
            window.pause().stop().destroy();
        }
        server.stop();
    }

    /** startChat opens the window; with an agent to get, waits until the conversation is open. */
    private void openWindow(boolean withAgent) throws Exception {
        // Robolectric records the Intent that startChat starts instead of launching it, so the
        // test takes it from the host and builds the activity with setup, which runs it through
        // create, start and resume.
        Lorrolor.getInstance().startChat(host, "", SITE + "_template_1");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        window = Robolectric.buildActivity(ChatActivity.class, started).setup();
        chat = window.get();
        if (withAgent) {
            while (server.currentConverid() == null && System.currentTimeMillis() < end) {
                idle();
            }
            assertNotNull("no conversation", server.currentConverid());
            // and the SDK has it too
            while (!server.currentConverid().equals(GlobalUtilFactory.getGlobalUtil().converId)
                    || chat.findViewById(R.id.nt_chat_operator).getVisibility() != View.VISIBLE) {
                assertTrue("the window has no conversation", System.currentTimeMillis() < end);
                idle();
            }
        }
    }

    // ------------------------------------------------------------------ J16

    /**
     * A text whose receipt never comes is marked failed after the SDK's 30 s and stays failed when
     * the IM layer reports the failure too; tapping the mark sends it again under the same id, and
     * then it reaches the agent side and counts as sent.
     */
    @Test
    public void aTextWithNoReceiptShowsFailedAndTappingTheMarkResendsIt() throws Exception {
        openWindow(true);
        end = System.currentTimeMillis() + 60000;
        // A copy-on-write list lets the wait loop read and print the results while the listener
        // adds to them.
        final List<String> results = new CopyOnWriteArrayList<>();
        Lorrolor.getInstance().setOnSendNmsgResultListener(new OnSendMsgResultListener() {
            public void onSendMsgResult(boolean isSuccess, String content) {
                // Each entry is "<isSuccess> <content>", which is why the check below looks for
                // the prefix "false ".
                results.add(isSuccess + " " + content);
            }
        });
        server.loseVisitorDocuments(true);
        // Counts received before typing, so every received(..., since) below sees only what this
        // text caused.
        int since = server.receivedCount();
        type("Are you there?");
        // The loop exits only when the listener has reported, the row exists and its failed mark
        // is visible; row is assigned inside the condition, so it holds the current row on exit.
        RightTextView row = null;
        // the failed mark, still there once the IM layer has reported the failure (at about 31 s)
        while (results.isEmpty() || (row = rightRow("Are you there?")) == null || row.ivFailed.getVisibility() != View.VISIBLE) {
            assertTrue("no failed mark " + results, System.currentTimeMillis() < end);
            idle();
        }
        assertTrue(results.toString(), results.get(0).startsWith("false "));
        // Status 2 is what the message carries once the failed mark shows; the wait below expects
        // 1 once it counts as sent.
        assertEquals(2, msg("Are you there?").sendStatus);
        // Nothing of kind im:3006 got through while documents were being dropped.
        assertEquals(0, server.received("im:3006", since).length());
        // Kept to compare with the resend's messageid, which shows the resend reuses the message
        // rather than creating a new one.
        String id = msg("Are you there?").msgID;

        server.loseVisitorDocuments(false);
        row.ivFailed.performClick();
        // awaitReceived waits up to the given milliseconds and gives null when nothing matching
        // arrives, hence the assertNotNull.
        JSONObject got = server.awaitReceived("im:3006", since, 20000);
        assertNotNull("the resend did not reach the agent side", got);
        JSONObject body = got.getJSONObject("detail").getJSONObject("body");
        assertEquals("Are you there?", body.getString("message"));
        assertEquals(id, body.getString("messageid"));
        // The message is looked up again on each pass, with a null check, since the list is read
        // fresh from the SDK each time.
        while (msg("Are you there?") == null || msg("Are you there?").sendStatus != 1) {
            assertTrue("not marked sent", System.currentTimeMillis() < end);
            idle();
        }
        // Looked up again so the assertion reads the row as the list shows it now, not the one
        // captured before the resend.
        row = rightRow("Are you there?");
        assertTrue(row != null && row.ivFailed.getVisibility() != View.VISIBLE);
    }

    // ------------------------------------------------------------------ J18

    /**
     * A robot answers first with what the agent side gives it; the visitor's "转人工" reaches the
     * stand-in as 3106, a human agent takes the conversation and what the agent says shows.
     */
    @Test
    public void typingTransferToHumanHandsTheRobotConversationToAnAgent() throws Exception {
        // The robot is set before the window opens, so the conversation begins with it and its
        // name shows in the header.
        server.setRobot("Robo");
        openWindow(true);
        waitForTitle("Robo");
        server.agentSay(null, "I am a robot, ask me");
        waitForRow(LeftTextView.class, "I am a robot, ask me");

        int since = server.receivedCount();
        // The transfer phrase is taken from the app's string resource, so the test follows
        // whatever that resource holds.
        type(chat.getString(R.string.xn_swifttorobot));
        JSONObject got = server.awaitReceived("im:3106", since, 20000);
        assertNotNull("no transfer request", got);
        assertEquals(server.currentConverid(), got.getJSONObject("detail").getJSONObject("body").getString("converid"));
        waitForTitle("Agent 1");
        server.agentSay(null, "Agent here, how can I help?");
        waitForRow(LeftTextView.class, "Agent here, how can I help?");
    }

    /** With no human agent free the transfer fails (5026): the window says so and the robot stays. */
    @Test
    public void aTransferWithNoAgentFreeShowsThatItFailed() throws Exception {
        server.setRobot("Robo");
        server.setAgentOnline(null, false);
        openWindow(true);
        int since = server.receivedCount();
        type(chat.getString(R.string.xn_swifttorobot));
        assertNotNull(server.awaitReceived("im:3106", since, 20000));
        // The system row is matched against xn_swiftTorobot, a different resource from the typed
        // xn_swifttorobot.
        waitForRow(NSystemMsgView.class, chat.getString(R.string.xn_swiftTorobot));
        // The header still names the robot, so the conversation did not change hands.
        assertTrue(((TextView) chat.findViewById(R.id.nt_tv_newchatwindow_kfname_detail)).getText().toString().contains("Robo"));
    }

    // ------------------------------------------------------------------ J20

    /**
     * With no agent on line and no queue, the window opens the leave-message page, whose fields
     * come from the leave-message settings; what was typed reaches the stand-in's /leaveMsg path.
     */
    @Test
    public void withNoAgentTheVisitorLeavesAMessage() throws Exception {
        // startsWith leaves room for any text the page adds after each settings label.
        LeaveMsgActivity leave = openLeaveMsg();
        assertTrue(((EditText) leave.findViewById(R.id.et_leavemsg1)).getHint().toString().startsWith("姓名"));
        assertTrue(((EditText) leave.findViewById(R.id.et_leavemsg4)).getHint().toString().startsWith("留言"));
        fill(leave, "Ann Lee", "13800138000", "ann@example.com", "Please call me back");
        int since = server.receivedCount();
        leave.findViewById(R.id.tv_submit).performClick();
        // Left messages arrive under the key "leavemsg", not under an im kind.
        JSONObject got = server.awaitReceived("leavemsg", since, 20000);
        assertNotNull("no message left", got);
        JSONObject detail = got.getJSONObject("detail");
        assertEquals("Please call me back", detail.getString("content"));
        assertEquals("Ann Lee", detail.getString("guestname"));
        assertEquals("13800138000", detail.getString("phone"));
        assertEquals("ann@example.com", detail.getString("email"));
        // The guest id sent is the SDK's ntid, not anything typed into the form.
        assertEquals(SDKCoreManager.getInstance().getNtid(), detail.getString("guestid"));
        // After a successful submit the page shows a toast and finishes at once.
        assertEquals("已留言", ShadowToast.getTextOfLatestToast());
        assertTrue(leave.isFinishing());
    }

    /**
     * The form's checks, in its order: a required field left empty turns its hint red and nothing
     * is sent; a phone or e-mail that does not match shows that field's settings message.
     */
    @Test
    public void theLeaveMessageFormStopsAtAnEmptyRequiredFieldOrABadPhoneOrEmail() throws Exception {
        LeaveMsgActivity leave = openLeaveMsg();
        int since = server.receivedCount();
        // The content field is left empty, so the first check stops there and turns that hint red;
        // e-mail is empty too, but the assertion covers only the content hint.
        fill(leave, "Ann", "13800138000", "", "");
        leave.findViewById(R.id.tv_submit).performClick();
        assertEquals(Color.RED, ((EditText) leave.findViewById(R.id.et_leavemsg4)).getCurrentHintTextColor());

        // A five-digit phone fails the phone check, and the toast shows the phone field's settings
        // message.
        fill(leave, "Ann", "12345", "", "Call me");
        leave.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals("电话", ShadowToast.getTextOfLatestToast());

        // Phone is empty this time, so the form gets past the phone check and stops at the
        // malformed e-mail.
        fill(leave, "Ann", "", "ann@", "Call me");
        leave.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals("邮箱", ShadowToast.getTextOfLatestToast());
        assertFalse(leave.isFinishing());
        // A short 500 ms wait finds no leave-message document from any of the three submits, all
        // counted from the same since.
        assertNull(server.awaitReceived("leavemsg", since, 500));
    }

    /**
     * With no agent online and no queue the window goes straight to the leave-message page and
     * finishes itself, so openWindow must not wait for an agent.
     */
    private LeaveMsgActivity openLeaveMsg() throws Exception {
        server.setAgentOnline(null, false);
        server.setQueueSupport(false);
        openWindow(false);
        Intent next = null;
        while (next == null) {
            assertTrue("no leave-message page", System.currentTimeMillis() < end);
            idle();
            // The Intent is read from the chat activity, not the host, because it is the window
            // that starts the page.
            next = shadowOf(chat).getNextStartedActivity();
        }
        assertEquals(LeaveMsgActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(chat.isFinishing());
        return Robolectric.buildActivity(LeaveMsgActivity.class, next).setup().get();
    }

    /**
     * Sets all four fields on every call, empty strings included, so each call fully replaces what
     * the previous one typed.
     */
    private static void fill(Activity page, String name, String phone, String email, String content) {
        ((EditText) page.findViewById(R.id.et_leavemsg1)).setText(name);
        ((EditText) page.findViewById(R.id.et_leavemsg2)).setText(phone);
        ((EditText) page.findViewById(R.id.et_leavemsg3)).setText(email);
        ((EditText) page.findViewById(R.id.et_leavemsg4)).setText(content);
    }

    // ------------------------------------------------------------------ J21

    /**
     * The agent side invites a rating (5031): the rating page opens with the evaluation items the
     * stand-in serves; the submitted rating is a 3204 the agent side receives, and the "evaluated"
     * answer shows in the window.
     */
    @Test
    public void anInvitedRatingReachesTheAgentSideAndTheResultShows() throws Exception {
        openWindow(true);
        // Waits for the evaluation items to load first: without them the rating page sends
        // nothing, as the next test shows.
        while (SDKCoreManager.getInstance().getConversationManager().evaluateInfos == null) {
            assertTrue("no evaluation items", System.currentTimeMillis() < end);
            idle();
        }
        server.agentNotify(null, 5031, new JSONObject());
        Intent next = null;
        while (next == null) {
            assertTrue("no rating page", System.currentTimeMillis() < end);
            idle();
            next = shadowOf(chat).getNextStartedActivity();
        }
        assertEquals(ValuationActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra gives 0 when the extra is missing, so 1 proves the page was opened with
        // evatype 1, the same type the 3204 body carries below.
        assertEquals(1, next.getIntExtra("evatype", 0));
        ValuationActivity rate = Robolectric.buildActivity(ValuationActivity.class, next).setup().get();
        // The two taps pick the options whose content comes back as the first option of items 0
        // and 1.
        rate.findViewById(R.id.iv_pj_four).performClick();
        rate.findViewById(R.id.ll_valuation_unsolve).performClick();
        ((EditText) rate.findViewById(R.id.et_support)).setText("Quick and kind");
        int since = server.receivedCount();
        rate.findViewById(R.id.tv_valuation_submit).performClick();
        assertTrue(rate.isFinishing());

        JSONObject got = server.awaitReceived("im:3204", since, 20000);
        assertNotNull("no rating reached the agent side", got);
        JSONObject body = got.getJSONObject("detail").getJSONObject("body");
        assertEquals(server.currentConverid(), body.getString("converid"));
        assertEquals(1, body.getInt("type"));
        // Items follow the page's order: 0 and 1 carry the chosen option's content, 2 carries the
        // typed text as result.
        JSONArray items = body.getJSONArray("evaluation");
        assertEquals("满意", items.getJSONObject(0).getJSONArray("option").getJSONObject(0).getString("content"));
        assertEquals("未解决", items.getJSONObject(1).getJSONArray("option").getJSONObject(0).getString("content"));
        assertEquals("Quick and kind", items.getJSONObject(2).getString("result"));
        // The window answers with one system row joining all three answers.
        waitForRow(NSystemMsgView.class, "满意度: 满意; 问题是否解决: 未解决; 意见或建议: Quick and kind");
    }

    /** Without evaluation items from the settings server the rating page sends nothing and stays open. */
    @Test
    public void withoutEvaluationItemsTheRatingPageSendsNothing() throws Exception {
        // Serving an empty body at the evaluation path leaves the SDK with no items, which the
        // assertion below confirms.
        server.serve("/evaluation/" + SITE + "/" + SITE + "_template_1", "");
        openWindow(true);
        server.agentNotify(null, 5031, new JSONObject());
        Intent next = null;
        while (next == null) {
            assertTrue("no rating page", System.currentTimeMillis() < end);
            idle();
            next = shadowOf(chat).getNextStartedActivity();
        }
        assertNull(SDKCoreManager.getInstance().getConversationManager().evaluateInfos);
        ValuationActivity rate = Robolectric.buildActivity(ValuationActivity.class, next).setup().get();
        int since = server.receivedCount();
        rate.findViewById(R.id.tv_valuation_submit).performClick();
        // Without items submit leaves the page open and, within a second, sends no 3204.
        assertFalse(rate.isFinishing());
        assertNull(server.awaitReceived("im:3204", since, 1000));
    }

    // ------------------------------------------------------------------ J22

    /** The close button, confirmed: the end (3008) of the conversation reaches the stand-in, the window closes. */
    @Test
    public void closingTheWindowEndsTheConversation() throws Exception {
        openWindow(true);
        String converid = server.currentConverid();
        int since = server.receivedCount();
        chat.findViewById(R.id.nt_tv_chat_close).performClick();
        // The close button opens a confirm dialog; only its confirm button ends the conversation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.findViewById(R.id.tv_toconfirm).performClick();
        JSONObject got = server.awaitReceived("im:3008", since, 20000);
        assertNotNull("no end of conversation", got);
        assertEquals(converid, got.getJSONObject("detail").getJSONObject("body").getString("converid"));
        assertTrue(chat.isFinishing());
        assertNull(server.currentConverid());
    }

    /** The agent ends the conversation (5007): the reason the agent side gave shows in the window. */
    @Test
    public void theAgentEndingShowsInTheWindow() throws Exception {
        openWindow(true);
        // The reason passed here is the text expected in the system row.
        server.endConversation(null, "Closed by the agent, thank you");
        waitForRow(NSystemMsgView.class, "Closed by the agent, thank you");
    }

    // ------------------------------------------------------------------ helpers

    private void type(String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        // Text is set first, then the send button is clicked, as a user would.
        chat.findViewById(R.id.btn_send).performClick();
    }

    /**
     * Reads a copy of the SDK's current message list and gives the first message of type 11 whose
     * content contains the text, or null when none does.
     */
    private static NMsg msg(String text) {
        for (NMsg m : new ArrayList<>(NSDKMsgUtils.getInstance().getCurrentMsgList())) {
            if (m != null && m.msgType == 11 && m.msgContent != null && m.msgContent.contains(text)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Contains rather than equals, so extra text around the agent's name in the header is allowed.
     */
    private void waitForTitle(String name) throws InterruptedException {
        TextView title = chat.findViewById(R.id.nt_tv_newchatwindow_kfname_detail);
        while (!title.getText().toString().contains(name)) {
            assertTrue("title is " + title.getText(), System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * On timeout the failure message lists every row shown, from rows().
     */
    private void waitForRow(Class<? extends View> kind, String text) throws InterruptedException {
        while (row(kind, text) == null) {
            assertTrue("no row " + text + " in " + rows(), System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * The cast holds because row() returns only views of the requested kind.
     */
    private RightTextView rightRow(String text) {
        return (RightTextView) row(RightTextView.class, text);
    }

    /** The last row of that kind in the chat list showing the text. */
    private View row(Class<? extends View> kind, String text) {
        // Only attached children are scanned, so rows scrolled out of view are not found; the last
        // match is kept, so a repeated text resolves to its latest row.
        RecyclerView list = ((XNPullRecyclerView) chat.findViewById(R.id.pull_recyclerview)).getRecyclerView();
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (kind.isInstance(row) && shown(row).contains(text)) {
                found.add(row);
            }
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Builds a "Class:text | " line per attached row for failure messages.
     */
    private String rows() {
        RecyclerView list = ((XNPullRecyclerView) chat.findViewById(R.id.pull_recyclerview)).getRecyclerView();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            b.append(row.getClass().getSimpleName()).append(':');
            try {
                b.append(shown(row));
            } catch (ClassCastException e) {
                b.append('?');
            }
            b.append(" | ");
        }
        return b.toString();
    }

    /**
     * Left and right rows read tvContent; every other row is treated as a system row and reads
     * tvSystem.
     */
    private static String shown(View row) {
        CharSequence s = row instanceof LeftTextView ? ((LeftTextView) row).tvContent.getText()
                : row instanceof RightTextView ? ((RightTextView) row).tvContent.getText()
                : ((NSystemMsgView) row).tvSystem.getText();
        return String.valueOf(s);
    }

    /**
     * Runs pending main-looper work, then sleeps 50 ms so work on other threads can advance before
     * the next check.
     */
    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
