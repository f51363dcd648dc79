package com.solvilio.cordova.lorrolor;

import android.Manifest;
import android.content.Intent;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.outer.OnReceiveNMsgListener;
import cn.lorrolor.api.inf.outer.OnSendMsgResultListener;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.network.netcore.NIMLogicManager;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.solvilio.cordova.CordovaHost;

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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat SDK's jobs as the page reaches them: the lorrolor plug-in in the Cordova host (config.xml:
 * app key kf_9001, lorrolorServerAddressAndroid = the stand-in chat server on 127.0.0.1:47820), and
 * Lorrolor.getInstance() for what the plug-in doesn't expose.
 */
@RunWith(RobolectricTestRunner.class)
public class LorrolorPluginTest {
    /**
     * The fallback server address of xnsdkconfig.xml is expected on this port (asserted in
     * initWithoutServerAddress...). Tests that give the host no address start `other` here.
     */
    static final int PORT = 47820;
    private ChatServerStandIn server;
    /**
     * Started only by tests that need the fixed PORT. tearDown stops it only when it was set.
     */
    private ChatServerStandIn other;

    @Before
    public void setUp() throws Exception {
        server = ChatServerStandIn.start();
        // Runs before every test, so no login, server list or message version carries over from an
        // earlier one.
        resetSdkState();
    }

    /**
     * Robolectric keeps static state between tests (the SDK's singletons, the config database still open
     * with the last test's saved login and server list, the message version): each test is a new
     * visitor on a new server.
     */
    public static void resetSdkState() throws Exception {
        // as on a device, the platform's crash handler is the last in the chain (an earlier test's
        // analytics SDK may have left its own, which ends the process, as the default)
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.out.println("uncaught in " + t.getName());
                e.printStackTrace();
            }
        });
        // Clears the SDK's singletons and saved state, which Robolectric would otherwise keep from
        // the last test.
        ChatSdk.reset();
        // A static: left as it is, the next test would start from the previous test's message
        // version.
        NIMLogicManager.localMaxVersion = 0;
    }

    @After
    public void tearDown() {
        // The listener and the SDK are process-wide singletons, so both are cleared. Otherwise the
        // next test's SDK would still hold this test's listener and queue.
        Lorrolor.getInstance().removeReceiveNmsgListener();
        Lorrolor.getInstance().destroySDK();
        if (server != null) {
            server.stop();
        }
        if (other != null) {
            other.stop();
        }
    }

    @Test
    public void initWithoutServerAddressUsesTheFlashServerOfXnsdkconfig() throws Exception {
        // Started on PORT because the host below is given no server address of its own.
        other = ChatServerStandIn.start(PORT, 0);
        // A null address makes the plug-in fall back to the server of xnsdkconfig.xml.
        CordovaHost host = CordovaHost.start(Collections.<String, String>singletonMap("lorrolorServerAddressAndroid", null));
        assertEquals("http://127.0.0.1:" + PORT, GlobalUtilFactory.getGlobalUtil().serverHeader);
        login(host, "u1", "Ann");
        // The gate request reaching `other` shows the fallback address was actually used.
        assertNotNull(other.awaitReceived("gate", 0, 5000));
    }

    @Test
    public void loginAndLogoutReachTheAccountCentre() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        // The gate path carries the app key from config.xml.
        assertEquals("/api/gate/visitant/kf_9001", server.awaitReceived("gate", 0, 5000).getJSONObject("detail").getString("path"));
        JSONObject detail = server.awaitReceived("login", 0, 5000).getJSONObject("detail");
        assertEquals("u1", detail.getString("userid"));
        assertEquals("Ann", detail.getString("username"));
        // Index into the server's received documents; later awaits look only at what arrives after
        // it.
        int since = server.receivedCount();
        assertTrue(host.exec("lorrolor", "logout", new JSONArray()).contains("S01 lorrolor2"));
        // A logout shows up at the server as a new login with an empty userid (a guest).
        assertEquals("", server.awaitReceived("login", since, 5000).getJSONObject("detail").getString("userid"));
    }

    @Test
    public void sendMessageReachesTheAgent() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        // 0: this is the first message of a fresh server, so every im:3006 document counts.
        send(host, "hello agent", 0);
    }

    @Test
    public void agentReplyComesBackAsReceivedMessageAndUnreadEvent() throws Exception {
        BlockingQueue<String> received = listenReceived();
        CordovaHost host = start();
        login(host, "u1", "Ann");
        send(host, "hello agent", 0);
        server.agentSay(null, "how can I help?");
        assertTrue(new JSONObject(received.poll(10, TimeUnit.SECONDS)).toString().contains("how can I help?"));
        // The unread event reaches the page as a JavaScript call loaded into the web view.
        String url = awaitLoadedUrl(host, "__onUnReadMessageRouter", 5000);
        // The event is the JSON between the first '(' and the last ')'. For example,
        // "javascript:__onUnReadMessageRouter({...})" gives "{...}".
        JSONObject event = new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
        assertEquals("how can I help?", event.getString("message"));
        assertEquals("kf_9001_template_1", event.getString("settingId"));
        // One agent message, so one unread.
        assertEquals(1, event.getInt("count"));
    }

    @Test
    public void trailWithSeveralFieldsReachesTheServer() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        int since = server.receivedCount();
        String reply = host.exec("lorrolor", "trail", new JSONArray().put(new JSONObject()
                .put("title", "Cart").put("pagelevel", "2").put("pageid", "cart-7").put("nosuchfield", "x")));
        assertTrue(reply, reply.contains("S01 lorrolor2"));
        JSONObject trail = server.awaitReceived("trail", since, 5000).getJSONObject("detail").getJSONArray("trails").getJSONObject(0);
        assertEquals("Cart", trail.getString("title"));
        assertEquals("2", trail.getString("pagelevel"));
        assertEquals("cart-7", trail.getString("pageid"));
        assertFalse(trail.has("nosuchfield"));
    }

    @Test
    public void chatOpensTheWindowAndItGetsAnAgentOfTheGroup() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        // Granted beforehand, so the window does not stop to ask for it before asking for an
        // agent.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int since = server.receivedCount();
        assertTrue(host.exec("lorrolor", "chat", new JSONArray().put("goods_1").put("kf_9001_template_1")).contains("S01 lorrolor2"));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("goods_1", started.getStringExtra("GOODS_ID"));
        // The window is built from the intent the plug-in started, so it gets the goods id and
        // group.
        ActivityController<ChatActivity> window = Robolectric.buildActivity(ChatActivity.class, started).setup();
        long end = System.currentTimeMillis() + 30000;
        JSONArray asked;
        // Waits up to 30 s for both an im:3003 request and a conversation id at the server. Idling
        // the main looper lets the window's posted work run meanwhile.
        while ((asked = server.received("im:3003", since)).length() == 0 || server.currentConverid() == null) {
            assertTrue("no agent", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        // The agent request must name the group passed to "chat".
        assertTrue(asked.toString(), asked.toString().contains("kf_9001_template_1"));
        window.pause().stop().destroy();
    }

    /** A host may open the window from its application context: the window then starts in a new task. */
    @Test
    public void startChatFromTheApplicationContextOpensTheWindowInANewTask() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        // 1 is what startChat returns on success here.
        assertEquals(1, Lorrolor.getInstance().startChat(host.getApplication(), "goods_1", "kf_9001_template_1"));
        Intent started = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(host.getPackageName() + ".chatwindow", started.getAction());
        // A start from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * The chat window that Android brings back in a new process, before the host has initialised the
     * SDK: it initialises the SDK again for the saved site (with the server of xnsdkconfig.xml) and
     * opens the chat again in its place.
     */
    @Test
    public void aChatWindowRestoredInANewProcessStartsTheSdkAgainAndReopens() throws Exception {
        other = ChatServerStandIn.start(PORT, 0);
        CordovaHost host = CordovaHost.start(Collections.<String, String>singletonMap("lorrolorServerAddressAndroid", null));
        login(host, "u1", "Ann");
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.exec("lorrolor", "chat", new JSONArray().put("goods_1").put("kf_9001_template_1"));
        // Dropped: the reopened chat is read from the restored window below.
        shadowOf(host).getNextStartedActivity();
        // a new process: nothing of the SDK runs and its statics are gone, what it saved is still there
        Lorrolor.getInstance().destroySDK();
        resetSdkState();
        GlobalUtilFactory.appStatus = -1;
        // Built with no intent, as Android restores a window without the host's extras.
        ActivityController<ChatActivity> window = Robolectric.buildActivity(ChatActivity.class).setup();
        long end = System.currentTimeMillis() + 30000;
        // The restored window is expected to finish itself once it has started the chat again.
        while (!window.get().isFinishing()) {
            assertTrue("the window was not replaced", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        // (the window asks for its permissions first)
        Intent reopened;
        // Skips the permission requests the window starts first. A null means nothing more was
        // started, so the chat was never reopened.
        do {
            reopened = shadowOf(window.get()).getNextStartedActivity();
            assertNotNull("the chat was not opened again", reopened);
        } while (!(host.getPackageName() + ".chatwindow").equals(reopened.getAction()));
        assertEquals("kf_9001_template_1", reopened.getStringExtra("templateId"));
        window.pause().stop().destroy();
    }

    @Test
    public void destroyAndInitAgainStillChats() throws Exception {
        BlockingQueue<String> received = listenReceived();
        CordovaHost host = start();
        login(host, "u1", "Ann");
        // 0 is what destroySDK returns on success here.
        assertEquals(0, Lorrolor.getInstance().destroySDK());
        int since = server.receivedCount();
        final BlockingQueue<String> init = new LinkedBlockingQueue<>();
        Lorrolor.getInstance().initSDK(host, "kf_9001", server.baseUrl(), new LorrolorCoreCallback() {
            @Override
            public void successed() {
                init.add("ok");
            }

            @Override
            public void failed(int errorCode) {
                init.add("failed " + errorCode);
            }
        });
        // the saved account is logged in again by the SDK itself: "ok" once, when init is on its way
        assertEquals("ok", init.poll(5, TimeUnit.SECONDS));
        assertEquals("u1", server.awaitReceived("login", since, 10000).getJSONObject("detail").getString("userid"));
        // No second callback within a second: the automatic re-login does not report "ok" again.
        assertNull(init.poll(1, TimeUnit.SECONDS));
        send(host, "after re-init", server.receivedCount());
        server.agentSay(null, "still here");
        assertTrue(received.poll(10, TimeUnit.SECONDS).contains("still here"));
    }

    /**
     * One visitor after another: a user, another user logged in, his logout (a guest), then another
     * site's visitor; each one's message lands in a new conversation of that visitor on that site.
     */
    @Test
    public void switchingUserLogoutAndSiteEachChatInTheirOwnConversation() throws Exception {
        // a second agent, as the first takes three conversations at a time
        HttpURLConnection agents = (HttpURLConnection) new URL(server.baseUrl() + "/agent/agents?userid=standin_agent_2").openConnection();
        agents.setRequestMethod("POST");
        assertEquals(200, agents.getResponseCode());
        CordovaHost host = start();
        // add() returns false on a duplicate, so every conversation id must be new.
        Set<String> converids = new HashSet<>();
        login(host, "mara.lind", "Mara");
        sendInOwnConversation(host, "from Mara", "kf_9001", converids);
        login(host, "bayo.okoro", "Bayo");
        sendInOwnConversation(host, "from Bayo", "kf_9001", converids);
        int since = server.receivedCount();
        host.exec("lorrolor", "logout", new JSONArray());
        assertNotNull(server.awaitReceived("login", since, 5000));
        // the guest's login is done once the SDK keeps it as the account to log in again
        ChatSdk.waitFor("the guest's login", new Callable<Boolean>() {
            public Boolean call() {
                return SDKCoreManager.getInstance().getConfig("kf_9001", "", "ntloginuserinfo").toString().contains("\"userId\":\"\"");
            }
        });
        sendInOwnConversation(host, "from the guest", "kf_9001", converids);
        // Site switch order: changeSiteId, destroy, then init for kf_9002.
        Lorrolor.getInstance().changeSiteId();
        Lorrolor.getInstance().destroySDK();
        Lorrolor.getInstance().initSDK(host, "kf_9002", server.baseUrl());
        login(host, "mara.lind", "Mara");
        sendInOwnConversation(host, "from kf_9002", "kf_9002", converids);
    }

    // ---------------------------------------------------------------- branches the jobs rest on

    @Test
    public void messageWithoutMqttReceiptIsResentOverHttp() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        send(host, "first", 0);
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        Lorrolor.getInstance().setOnSendNmsgResultListener(new OnSendMsgResultListener() {
            @Override
            public void onSendMsgResult(boolean isSuccess, String content) {
                results.add(isSuccess + " " + content);
            }
        });
        server.setMqttReceipts(false);
        // The resend must come later than 5 s after the send, so its time is taken here.
        long sent = System.currentTimeMillis();
        send(host, "second", server.receivedCount());
        String result;
        do {
            result = results.poll(10, TimeUnit.SECONDS);
        } while (result != null && !result.endsWith("second"));
        assertEquals("true second", result);
        // Success without an MQTT receipt, taking more than 5 s, shows it came from the HTTP
        // resend.
        assertTrue(System.currentTimeMillis() - sent > 5000);
    }

    @Test
    public void droppedImConnectionIsLoggedInAgain() throws Exception {
        CordovaHost host = start();
        login(host, "u1", "Ann");
        send(host, "before", 0);
        int since = server.receivedCount();
        // Exactly one IM connection was open and is cut.
        assertEquals(1, server.dropImConnections());
        send(host, "after", since);
        // The next send is expected to have opened a new connection with a fresh handshake.
        assertNotNull(server.awaitReceived("handshake", since, 1000));
    }

    // ---------------------------------------------------------------- helpers

    /** The host with the plug-in, lorrolorServerAddressAndroid set to this test's stand-in. */
    private CordovaHost start() {
        return CordovaHost.start(Collections.singletonMap("lorrolorServerAddressAndroid", server.baseUrl()));
    }

    private static void login(CordovaHost host, String userId, String userName) {
        host.exec("lorrolor", "login", new JSONArray().put(userId).put(userName));
        // The login result comes back asynchronously through the host's queue, not as exec's
        // return value.
        String reply = host.poll(10000);
        assertTrue(reply, reply.contains(" S01 lorrolor"));
    }

    /**
     * The page sends text; the agent side gets it (among the 3006 documents from index since: a message
     * an earlier test left in flight may be resent first).
     */
    private JSONObject send(CordovaHost host, String text, int since) throws Exception {
        host.exec("lorrolor", "sendMessage", new JSONArray().put(text));
        long end = System.currentTimeMillis() + 20000;
        JSONObject got;
        do {
            // One 20 s budget for all documents. max(1, …) keeps the wait positive once the budget
            // is spent.
            got = server.awaitReceived("im:3006", since, Math.max(1, end - System.currentTimeMillis()));
            assertNotNull("agent side did not get " + text, got);
            // Next search starts after this document, so an older in-flight message is not matched
            // twice.
            since = got.getInt("seq") + 1;
        } while (!text.equals(got.getJSONObject("detail").getString("text")));
        return got;
    }

    /** send, from the SDK's visitor on that site, in a new conversation the stand-in gave that visitor (5001) in a group of the site. */
    private void sendInOwnConversation(CordovaHost host, String text, String site, Set<String> converids) throws Exception {
        JSONObject got = send(host, text, server.receivedCount());
        String ntid = SDKCoreManager.getInstance().getNtid();
        // Joined into one string, so a failure shows both the site and the visitor id.
        assertEquals(site + " " + ntid, got.getString("siteid") + " " + got.getString("ntid"));
        String converid = got.getJSONObject("detail").getJSONObject("body").getString("converid");
        // The conversation must belong to a group of this site and must not have been seen in an
        // earlier step.
        assertTrue(converid, converid.startsWith(site + "_template_") && converids.add(converid));
        // The server must have sent this conversation id (in 5001) to this same visitor.
        assertTrue(converid + " not given to " + ntid, server.sentTo(site, ntid).toString().contains("\"converid\":\"" + converid + "\""));
    }

    private static BlockingQueue<String> listenReceived() {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Lorrolor.getInstance().setOnReceiveNMsgListener(new OnReceiveNMsgListener() {
            @Override
            public void onReceiveNMsg(String msgJson) {
                received.add(msgJson);
            }
        });
        return received;
    }

    private static String awaitLoadedUrl(CordovaHost host, String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Runs the web view loads the SDK posted to the main thread.
            ShadowLooper.idleMainLooper();
            String url = host.lastLoadedUrl();
            if (url != null && url.contains(part)) {
                return url;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not loaded: " + part + ", last " + host.lastLoadedUrl());
    }
}
