/*
 * Drives the agent side of the chat window against a local chat server. Setup first has a visitor
 * open a conversation on the server. It then initialises the SDK with clientType 1 and logs the
 * agent in, waiting for the IM handshake and the toolbar flag. Finally it opens ChatActivity on
 * that conversation through a waiter bundle. Each test reaches one job either by dispatching a
 * function name through NewFunctionCallBack and building the screen the window started, or by
 * building TransferActivity directly. It then checks the IM messages the server recorded after a
 * count taken just before the action.
 */
package cn.lorrolor.transferandInvite;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversationsum.ConversationSumActivity;
import cn.lorrolor.fastresponse.FastResponseActivity;
import cn.lorrolor.fastresponse.NFastResponseAPI;
import cn.lorrolor.funcplus.NewFunctionCallBack;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.utils.base.GlobalConfig;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J32, the agent-side (clientType 1) jobs. No public API of the SDK starts the agent side, so the
 * agent app is started through the lowest first-commit public entries: NSDKMsgUtils.init4app,
 * SDKCoreManager.login4app and getWaiterWindowFunction (the toolbar). A visitor without an SDK has
 * asked the stand-in for an agent; the agent's chat window is opened on that conversation with its
 * "waiter" bundle, and each job is dispatched from it by name, as its panel does; TransferActivity,
 * which nothing in the window starts, is started over it as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentSideTest {

    /**
     * SITE comes from ChatWindowFixture, so the SDK config, the visitor's request and its template
     * id all name the same site.
     */
    private static final String SITE = ChatWindowFixture.SITE;
    private static final String VISITOR = "visitor-7";

    private ChatServerStandIn server;
    /**
     * The conversation id the server returned for the visitor; every IM body checked in this class
     * must carry it as converid.
     */
    private String converid;
    private ActivityController<ChatActivity> window;
    private ChatActivity chat;
    /**
     * wait.until takes a label and a Callable<Boolean>; every state that arrives asynchronously
     * here (toolbar, lists, tip) is awaited through it rather than asserted at once.
     */
    private final ChatWindowFixture wait = new ChatWindowFixture();

    @Before
    public void agentOpensAVisitorsConversation() throws Exception {
        ChatSdk.reset();
        server = ChatServerStandIn.start();
        // The third argument is the site's template id built from SITE; a null id means no
        // conversation was created, so setup stops at the next line.
        converid = server.visitorAsks(SITE, VISITOR, SITE + "_template_1");
        assertNotNull(converid);
        GlobalConfig config = new GlobalConfig();
        config.siteId = SITE;
        // Pointing serverHeader at the local server's base URL makes every request and IM message
        // from the SDK land where the tests can read it.
        config.serverHeader = server.baseUrl();
        config.clientType = 1;
        NSDKMsgUtils.getInstance().init4app(RuntimeEnvironment.getApplication(), config);
        // The count is taken before login, so awaitReceived only matches a handshake sent by this
        // login.
        int since = server.receivedCount();
        SDKCoreManager.getInstance().login4app("agent-9", "Desk", "t9");
        assertNotNull("agent IM handshake", server.awaitReceived("handshake", since, 20000));
        // The toolbar answer arrives later, so the wait below polls isAvailableInviteEvaluate
        // until the global util reports it.
        SDKCoreManager.getInstance().getWaiterWindowFunction(SITE);
        wait.until("the agent toolbar", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalUtilFactory.getGlobalUtil().isAvailableInviteEvaluate;
            }
        });
        NewFunctionCallBack.mXNCallBack = null;
        // USER_NAME and USER_ID both carry the visitor's id, and converId ties the window to the
        // conversation created above.
        Bundle waiter = new Bundle();
        waiter.putString("USER_NAME", VISITOR);
        waiter.putString("USER_ID", VISITOR);
        waiter.putString("converId", converid);
        window = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("waiter", waiter)).setup();
        chat = window.get();
        // A non-null functionList means the window has loaded its functions; openFunction and the
        // direct lorrolorCallBack calls dispatch through it.
        wait.until("the window's functions", new Callable<Boolean>() {
            public Boolean call() {
                return NewFunctionCallBack.getInstance().functionList != null;
            }
        });
    }

    @After
    public void tearDown() {
        // The window is destroyed before the server stops, so anything it sends while closing
        // still has a server to reach.
        window.pause().stop().destroy();
        server.stop();
    }

    /** 3101 for the chosen agent; the stand-in's 5020 shows the window's tip, whose cancel sends 3102. */
    @Test
    public void aTransferShowsItsTipAndItsCancelSends3102() throws Exception {
        // Taking the count first means the 3101 and 3102 found below were sent by this test, not
        // by setup.
        int since = server.receivedCount();
        final TransferActivity groups = Robolectric.buildActivity(TransferActivity.class).setup().get();
        final ListView groupList = groups.findViewById(R.id.lv_reception);
        wait.until("groups", new Callable<Boolean>() {
            public Boolean call() {
                return groupList.getAdapter().getCount() > 0;
            }
        });
        // getView(0) builds row 0 so its rl_group can be clicked; the click starts
        // TransferUserActivity, which the shadow records instead of launching, so it is built from
        // that intent next.
        groupList.getAdapter().getView(0, null, groupList).findViewById(R.id.rl_group).performClick();
        Intent next = shadowOf(groups).getNextStartedActivity();
        final TransferUserActivity members = Robolectric.buildActivity(TransferUserActivity.class, next).setup().get();
        final ListView memberList = members.findViewById(R.id.lv_userlist);
        wait.until("members", new Callable<Boolean>() {
            public Boolean call() {
                return memberList.getAdapter().getCount() > 0;
            }
        });
        // Clicking the first member row shows a confirm dialog; ShadowDialog.getLatestDialog
        // fetches it so tv_toconfirm can be pressed.
        memberList.getAdapter().getView(0, null, memberList).findViewById(R.id.rl_user).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.tv_toconfirm).performClick();

        // The recorded entry's detail.body is the IM body; the checks pin the conversation,
        // cooptype 3 and the first agent the server lists as the single target.
        JSONObject associate = server.awaitReceived("im:3101", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(converid, associate.getString("converid"));
        assertEquals(3, associate.getInt("cooptype"));
        JSONObject target = associate.getJSONArray("targets").getJSONObject(0);
        assertEquals(1, target.getInt("type"));
        assertEquals("standin_agent_1", target.getString("targetid"));

        // The tip lives on the chat window, not on the transfer screens, and shows only after the
        // server's reply reaches it, so its visibility is awaited.
        final View tip = chat.findViewById(R.id.rl_transfer);
        wait.until("the transfer tip", new Callable<Boolean>() {
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((TextView) chat.findViewById(R.id.tv_transfer_msg)).getText().toString().contains("Agent 1"));
        chat.findViewById(R.id.tv_transfer_cancel).performClick();
        // The 3102 body must repeat the taskid from the 3101 body, which ties the cancel to that
        // transfer; after it the tip is hidden.
        JSONObject answer = server.awaitReceived("im:3102", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(associate.getString("taskid"), answer.getString("taskid"));
        assertEquals(converid, answer.getString("converid"));
        assertEquals(View.GONE, tip.getVisibility());
    }

    /** A picture, a file and a text quick reply, each picked in turn, go to the host's sender. */
    @Test
    public void aPickedFastResponseGoesToTheHostsSender() throws Exception {
        // One group g1 whose three replies are, in order, an image JSON, a file JSON and plain
        // text; children 0, 1 and 2 of the loop below map to them.
        server.serve("/fastResponse/" + SITE, new JSONObject().put("code", 200).put("success", true)
                .put("data", new JSONArray().put(new JSONObject().put("groupId", "g1").put("groupName", "Greetings")
                        .put("fastResponses", new JSONArray()
                                .put(new JSONObject().put("title", "logo")
                                        .put("response", "{\"imgUrl\":\"http://127.0.0.1/i.png\",\"imgName\":\"logo.png\"}"))
                                .put(new JSONObject().put("title", "terms")
                                        .put("response", "{\"fileUrl\":\"http://127.0.0.1/t.pdf\",\"fileName\":\"terms.pdf\"}"))
                                .put(new JSONObject().put("title", "hi").put("response", "Hello, how can I help?"))))).toString());
        // Collects name=response for each reply the host's sender gets: the name is imgName for
        // the image, fileName for the file, and the title for text.
        final List<String> sent = new ArrayList<>();
        NFastResponseAPI.getIns().setNFast(new NFastResponseAPI.NFast() {
            public void sendFastResponse(String name, String response) {
                sent.add(name + "=" + response);
            }
        });
        // Each pass opens a fresh FastResponseActivity, and picking a reply must finish it.
        for (int child = 0; child < 3; child++) {
            assertTrue(pickFastResponse(child).isFinishing());
        }
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).startsWith("logo.png={\"imgUrl\""));
        assertTrue(sent.get(1).startsWith("terms.pdf={\"fileUrl\""));
        assertEquals("hi=Hello, how can I help?", sent.get(2));
    }

    @Test
    public void theChosenSummaryIsSentAs3202() throws Exception {
        // One top-level summary with an empty children list, so row 0 is a choosable entry.
        server.serve("/summary/" + SITE + "/entire", new JSONObject().put("code", 200).put("success", true)
                .put("data", new JSONArray().put(new JSONObject().put("summaryid", "s1").put("content", "Refund")
                        .put("children", new JSONArray()))).toString());
        int since = server.receivedCount();
        final ConversationSumActivity sum = Robolectric.buildActivity(ConversationSumActivity.class,
                openFunction(R.string.xn_function_conversation_sum)).setup().get();
        final ListView list = sum.findViewById(R.id.lv_summary);
        wait.until("summaries", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 0;
            }
        });
        // Checking row 0 selects the only summary; submitting then sends 3202 with that summary's
        // content.
        list.setItemChecked(0, true);
        sum.findViewById(R.id.tv_summary_submit).performClick();
        JSONObject summary = server.awaitReceived("im:3202", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(converid, summary.getString("converid"));
        assertEquals("Refund", summary.getJSONArray("summary").getJSONObject(0).getString("content"));
    }

    @Test
    public void anInviteToRateReachesTheVisitorAs5031() throws Exception {
        int since = server.receivedCount();
        // The evaluate function is dispatched directly because it starts no screen; the agent
        // sends 3203, and the server is expected to relay 5031 to the visitor.
        NewFunctionCallBack.getInstance().lorrolorCallBack(chat, chat.getString(R.string.xn_function_conversation_evaluate));
        assertNotNull(server.awaitReceived("im:3203", since, 20000));
        wait.until("5031 to the visitor", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // sentTo lists what the server sent to the visitor; only the latest entry is
                // checked for code 5031 and this conversation.
                JSONArray sent = server.sentTo(SITE, VISITOR);
                JSONObject last = sent.getJSONObject(sent.length() - 1);
                return last.getInt("m") == 5031 && converid.equals(last.getJSONObject("body").getString("converid"));
            }
        });
    }

    /** A summary submitted with nothing chosen, or with a group row (not choosable), sends nothing; a toast says so. */
    @Test
    public void noSummaryIsSentWithoutAChoice() throws Exception {
        // The group Orders holds one child Late, so the list shows two rows: the group row, which
        // is not choosable, and its child.
        server.serve("/summary/" + SITE + "/entire", new JSONObject().put("code", 200).put("success", true)
                .put("data", new JSONArray().put(new JSONObject().put("summaryid", "g").put("content", "Orders")
                        .put("children", new JSONArray().put(new JSONObject().put("summaryid", "s2").put("content", "Late")))))
                .toString());
        int since = server.receivedCount();
        final ConversationSumActivity sum = Robolectric.buildActivity(ConversationSumActivity.class,
                openFunction(R.string.xn_function_conversation_sum)).setup().get();
        final ListView list = sum.findViewById(R.id.lv_summary);
        wait.until("summaries", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // The first submit has nothing checked and the second has only the group row checked; only
        // the last toast is compared, while the screen must stay open and no 3202 may appear.
        sum.findViewById(R.id.tv_summary_submit).performClick();
        list.setItemChecked(0, true);
        sum.findViewById(R.id.tv_summary_submit).performClick();
        assertEquals(sum.getString(R.string.nt_summary_none_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(!sum.isFinishing());
        assertEquals(0, server.received("im:3202", since).length());
    }

    /** Opens the fast responses from the window and, once their groups came, picks that reply of the first group. */
    private FastResponseActivity pickFastResponse(int child) throws Exception {
        FastResponseActivity fast = Robolectric.buildActivity(FastResponseActivity.class,
                openFunction(R.string.xn_function_conversation_fastresponse)).setup().get();
        final ExpandableListView list = fast.findViewById(R.id.lv_phasebook_list);
        wait.until("fast responses", new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        // The group is expanded first; the flat position is 1 + child because the group header
        // occupies position 0, and the id comes from the adapter's getChildId.
        list.expandGroup(0);
        list.performItemClick(null, 1 + child, list.getExpandableListAdapter().getChildId(0, child));
        return fast;
    }

    /** The window's function of that name, dispatched as its panel does: the started screen. */
    private Intent openFunction(int name) {
        // The window starts the function's screen with startActivity, which the shadow records;
        // getNextStartedActivity takes that intent, and null means the function started nothing.
        NewFunctionCallBack.getInstance().lorrolorCallBack(chat, chat.getString(name));
        Intent started = shadowOf(chat).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
