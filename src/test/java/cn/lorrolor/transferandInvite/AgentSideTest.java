package cn.lorrolor.transferandInvite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.chatuicore.NChatUIUtil;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversationsum.ConversationSumActivity;
import cn.lorrolor.fastresponse.FastResponseActivity;
import cn.lorrolor.fastresponse.NFastResponseAPI;
import cn.lorrolor.funcplus.NewFunctionCallBack;
import cn.lorrolor.manager.SDKCoreManager;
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
 * J32, the agent-side (clientType 1) jobs. No public API of the SDK starts the agent side, so each
 * runs through the lowest first-commit public entry: NSDKMsgUtils.init4app and
 * SDKCoreManager.login4app; the agent's current conversation is set in GlobalUtil.converId (the
 * agent side's own conversation hand-over is not in the code); the plus-panel functions through
 * NChatUIUtil.setNewChatFunctions and NewFunctionCallBack; TransferActivity started directly.
 * A visitor without an SDK has asked the stand-in for an agent.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentSideTest {

    private static final String SITE = ChatWindowFixture.SITE;
    private static final String VISITOR = "visitor-7";

    private ChatServerStandIn server;
    private String converid;
    private Activity desk;
    private final ChatWindowFixture wait = new ChatWindowFixture();

    @Before
    public void agentLogsIn() throws Exception {
        ChatSdk.reset();
        server = ChatServerStandIn.start();
        converid = server.visitorAsks(SITE, VISITOR, SITE + "_template_1");
        assertNotNull(converid);
        GlobalConfig config = new GlobalConfig();
        config.siteId = SITE;
        config.serverHeader = server.baseUrl();
        config.clientType = 1;
        NSDKMsgUtils.getInstance().init4app(RuntimeEnvironment.getApplication(), config);
        int since = server.receivedCount();
        SDKCoreManager.getInstance().login4app("agent-9", "Desk", "t9");
        assertNotNull("agent IM handshake", server.awaitReceived("handshake", since, 20000));
        GlobalUtilFactory.getGlobalUtil().converId = converid;
        desk = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void transferToAnotherAgentSends3101AndTheAnswer3102() throws Exception {
        int since = server.receivedCount();
        final TransferActivity groups = Robolectric.buildActivity(TransferActivity.class).setup().get();
        final ListView groupList = groups.findViewById(R.id.lv_reception);
        wait.until("groups", new Callable<Boolean>() {
            public Boolean call() {
                return groupList.getAdapter().getCount() > 0;
            }
        });
        groupList.getAdapter().getView(0, null, groupList).findViewById(R.id.rl_group).performClick();
        Intent next = shadowOf(groups).getNextStartedActivity();
        final TransferUserActivity members = Robolectric.buildActivity(TransferUserActivity.class, next).setup().get();
        final ListView memberList = members.findViewById(R.id.lv_userlist);
        wait.until("members", new Callable<Boolean>() {
            public Boolean call() {
                return memberList.getAdapter().getCount() > 0;
            }
        });
        memberList.getAdapter().getView(0, null, memberList).findViewById(R.id.rl_user).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.tv_toconfirm).performClick();

        JSONObject associate = server.awaitReceived("im:3101", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(converid, associate.getString("converid"));
        assertEquals(3, associate.getInt("cooptype"));
        JSONObject target = associate.getJSONArray("targets").getJSONObject(0);
        assertEquals(1, target.getInt("type"));
        assertTrue(target.getString("targetid").length() > 0);

        // The answer to a transfer: what the agent window's cancel sends (no agent window opens here).
        SDKCoreManager.getInstance().sendConversationCooperateResult(converid, 1, associate.getString("taskid"), 3, "");
        JSONObject answer = server.awaitReceived("im:3102", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(associate.getString("taskid"), answer.getString("taskid"));
    }

    @Test
    public void aPickedFastResponseGoesToTheHostsSender() throws Exception {
        server.serve("/fastResponse/" + SITE, new JSONObject().put("code", 200).put("success", true)
                .put("data", new JSONArray().put(new JSONObject().put("groupId", "g1").put("groupName", "Greetings")
                        .put("fastResponses", new JSONArray().put(new JSONObject().put("title", "logo")
                                .put("response", "{\"imgUrl\":\"http://127.0.0.1/i.png\",\"imgName\":\"logo.png\"}"))))).toString());
        final List<String> sent = new ArrayList<>();
        NFastResponseAPI.getIns().setNFast(new NFastResponseAPI.NFast() {
            public void sendFastResponse(String name, String response) {
                sent.add(name);
            }
        });
        FastResponseActivity fast = pickFirstFastResponse();
        assertEquals("[logo.png]", sent.toString());
        assertTrue(fast.isFinishing());
    }

    @Test
    public void theChosenSummaryIsSentAs3202() throws Exception {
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
        list.setItemChecked(0, true);
        sum.findViewById(R.id.tv_summary_submit).performClick();
        JSONObject summary = server.awaitReceived("im:3202", since, 20000).getJSONObject("detail").getJSONObject("body");
        assertEquals(converid, summary.getString("converid"));
        assertEquals("Refund", summary.getJSONArray("summary").getJSONObject(0).getString("content"));
    }

    @Test
    public void anInviteToRateReachesTheVisitorAs5031() throws Exception {
        SDKCoreManager.getInstance().getWaiterWindowFunction(SITE);
        wait.until("the agent toolbar", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalUtilFactory.getGlobalUtil().isAvailableInviteEvaluate;
            }
        });
        int since = server.receivedCount();
        NChatUIUtil.getIns().setNewChatFunctions(desk);
        NewFunctionCallBack.getInstance().lorrolorCallBack(desk, desk.getString(R.string.xn_function_conversation_evaluate));
        assertNotNull(server.awaitReceived("im:3203", since, 20000));
        wait.until("5031 to the visitor", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray sent = server.sentTo(SITE, VISITOR);
                JSONObject last = sent.getJSONObject(sent.length() - 1);
                return last.getInt("m") == 5031 && converid.equals(last.getJSONObject("body").getString("converid"));
            }
        });
    }

    /**
     * What sends nothing: a summary submitted with nothing chosen (a toast says so), a group row
     * (not choosable), and a plain-text fast response, which only closes the screen.
     */
    @Test
    public void nothingIsSentWithoutAChoiceOrForATextFastResponse() throws Exception {
        server.serve("/summary/" + SITE + "/entire", new JSONObject().put("code", 200).put("success", true)
                .put("data", new JSONArray().put(new JSONObject().put("summaryid", "g").put("content", "Orders")
                        .put("children", new JSONArray().put(new JSONObject().put("summaryid", "s2").put("content", "Late")))))
                .toString());
        server.serve("/fastResponse/" + SITE, new JSONObject().put("code", 200).put("success", true)
                .put("data", new JSONArray().put(new JSONObject().put("groupId", "g1").put("groupName", "Greetings")
                        .put("fastResponses", new JSONArray().put(new JSONObject().put("title", "hi")
                                .put("response", "Hello, how can I help?"))))).toString());
        final List<String> sent = new ArrayList<>();
        NFastResponseAPI.getIns().setNFast(new NFastResponseAPI.NFast() {
            public void sendFastResponse(String name, String response) {
                sent.add(name);
            }
        });
        int since = server.receivedCount();

        final ConversationSumActivity sum = Robolectric.buildActivity(ConversationSumActivity.class,
                openFunction(R.string.xn_function_conversation_sum)).setup().get();
        final ListView list = sum.findViewById(R.id.lv_summary);
        wait.until("summaries", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        sum.findViewById(R.id.tv_summary_submit).performClick();
        list.setItemChecked(0, true);
        sum.findViewById(R.id.tv_summary_submit).performClick();
        assertEquals(sum.getString(R.string.nt_summary_none_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(!sum.isFinishing());

        FastResponseActivity fast = pickFirstFastResponse();
        assertTrue(fast.isFinishing());
        assertTrue(sent.isEmpty());
        assertEquals(0, server.received("im:3202", since).length());
    }

    /** The plus-panel entry of that name, as the agent window's panel dispatches it: the started screen. */
    /** Opens the fast responses from their shortcut and, once their groups came, picks the first reply. */
    private FastResponseActivity pickFirstFastResponse() throws Exception {
        FastResponseActivity fast = Robolectric.buildActivity(FastResponseActivity.class,
                openFunction(R.string.xn_function_conversation_fastresponse)).setup().get();
        final ExpandableListView list = fast.findViewById(R.id.lv_phasebook_list);
        wait.until("fast responses", new Callable<Boolean>() {
            public Boolean call() {
                return list.getExpandableListAdapter().getGroupCount() > 0;
            }
        });
        list.expandGroup(0);
        list.performItemClick(null, 1, list.getExpandableListAdapter().getChildId(0, 0));
        return fast;
    }

    private Intent openFunction(int name) {
        NChatUIUtil.getIns().setNewChatFunctions(desk);
        NewFunctionCallBack.getInstance().lorrolorCallBack(desk, desk.getString(name));
        Intent started = shadowOf(desk).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
