package cn.lorrolor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.chatuicore.XNChatUICoreListener;
import cn.lorrolor.conversation.NConversationManager;

/**
 * Chat-window settings: NSDKMsgUtils.getSettingsInfo (what the chat window asks on opening) runs
 * SettingsManager.getChatWindowSettings against the setting server of the server list, with the
 * login token, and hands the parsed settings to the conversation manager and the window.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private static final String PATH = "/webChat/" + ChatSdk.SITE_ID + "/sdk";
    /**
     * Reply body whose fields the assertions check: name and logo, autoconnect 1, the sdk flags,
     * and a leaveMsg block with two params, where only the first is required.
     */
    private static final String SETTINGS = "{\"data\":{\"leaveMsg\":{\"useable\":1,\"plan\":0,\"url\":\"\","
            + "\"isNotice\":1,\"noticeContent\":\"请留下联系方式\",\"creater\":\"Anna\","
            + "\"params\":[{\"title\":\"姓名\",\"isRequired\":1,\"show\":1,\"value\":\"\",\"message\":\"请输入姓名\"},"
            + "{\"title\":\"电话\",\"isRequired\":0,\"show\":1,\"value\":\"\",\"message\":\"\"}]},"
            + "\"autoconnect\":1,\"logo\":\"http://127.0.0.1/logo.png\",\"name\":\"Shop\","
            + "\"sdk\":{\"enable_evaluate\":1,\"enable_picture\":0}}}";

    /**
     * The rule's before() runs ahead of setUp, so chat.server already exists when the path is
     * served.
     */
    @Rule
    public final ChatSdk.Site chat = new ChatSdk.Site();

    /**
     * Each entry is the argument list of one onNotifySettingsInfo call, in arrival order; the nth
     * answer is at index n-1.
     */
    private final List<List<Object>> shown = new ArrayList<List<Object>>();

    @Before
    public void setUp() throws Exception {
        chat.server.serve(PATH, SETTINGS);
        // Login first, since the settings request carries the token that this login obtains.
        assertEquals(0, ChatSdk.login("u1001", "Alice"));
        watchChatWindow();
    }

    @Test
    public void settingsAreFetchedAndApplied() throws Exception {
        askSettings(1);

        List<JSONObject> asked = chat.requests(PATH);
        assertEquals(1, asked.size());
        assertEquals(chat.lastLogin().getJSONObject("detail").getString("token"),
                asked.get(0).getString("action"));
        assertEquals(Arrays.<Object>asList("Shop", "http://127.0.0.1/logo.png", SETTINGS), shown.get(0));
        NConversationManager conversation = NSDKMsgUtils.getInstance().getConversationManager();
        assertEquals("Shop", conversation.enterpriseName);
        assertEquals(0, conversation.autoconnect); // server 1: connect as soon as the window opens
        assertEquals(1, conversation.enable_evaluate);
        assertEquals(0, conversation.enable_picture);
        assertEquals(true, conversation.isAvailableLeavemsg);
        assertEquals(1, conversation.leaveuseable);
        assertEquals("请留下联系方式", conversation.noticeContent);
        assertEquals(2, conversation.leaveMsgSettingList.size());
        assertEquals("姓名", conversation.leaveMsgSettingList.get(0).title);
        assertEquals(1, conversation.leaveMsgSettingList.get(0).required);
        assertEquals(0, conversation.leaveMsgSettingList.get(1).required);
    }

    @Test
    public void failedReplyFallsBackToTheLastSettings() throws Exception {
        chat.server.fail(PATH, 500, 1);
        askSettings(1);
        // nothing cached yet: empty settings
        assertEquals(Arrays.<Object>asList("", "", ""), shown.get(0));

        // The second ask succeeds and its settings are kept, so the failed third ask falls back to
        // them; shown.get(2) is that third notice.
        askSettings(2);
        chat.server.fail(PATH, 500, 1);
        askSettings(3);
        assertEquals(Arrays.<Object>asList("Shop", "http://127.0.0.1/logo.png", SETTINGS), shown.get(2));
    }

    /** Fast responses asked for both a template and a user: both go in the query. */
    @Test
    public void fastResponsesForATemplateAndAUserAskForBoth() throws Exception {
        String path = "/fastResponse/" + ChatSdk.SITE_ID;
        assertNotNull(SettingsManager.getInstance().getFastRespones(ChatSdk.SITE_ID, "t1", "u1001"));
        List<JSONObject> asked = chat.requests(path);
        assertEquals(1, asked.size());
        // Both query parameters are sent, templateid before userid.
        assertEquals(path + "?templateid=t1&userid=u1001", asked.get(0).getString("uri"));
    }

    /**
     * answers is the running total of notices since setUp, not a count for this call; waitFor
     * gives up after 200 polls 50 ms apart, about 10 s.
     */
    private void askSettings(final int answers) throws Exception {
        NSDKMsgUtils.getInstance().getSettingsInfo(ChatSdk.SITE_ID);
        ChatSdk.waitFor("settings answer " + answers, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (shown) {
                    return shown.size() == answers;
                }
            }
        });
    }

    /** The chat window's listener: keeps each settings notice (name, logo, settings text). */
    private void watchChatWindow() {
        // A dynamic proxy stands in for the window's listener; only settings notices are recorded
        // and every other call is ignored.
        NSDKMsgUtils.getInstance().setNChatUICoreListener((XNChatUICoreListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{XNChatUICoreListener.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("onNotifySettingsInfo")) {
                            synchronized (shown) {
                                // The arguments are name, logo and settings text, in that order,
                                // matching the three-element lists the tests compare against.
                                shown.add(Arrays.asList(args));
                            }
                        }
                        return null;
                    }
                }));
    }
}
