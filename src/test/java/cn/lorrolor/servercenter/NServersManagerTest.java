package cn.lorrolor.servercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatSiteServer;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * The server list: after initSDK with the gate address, SDKCoreManager.getServer (what settings,
 * upload, login and IM call) fetches it from the gate through NServersManager and ServerBean.
 */
@RunWith(RobolectricTestRunner.class)
public class NServersManagerTest {

    private static final String GATE = "/api/gate/visitant/" + ChatSdk.SITE_ID + "?terminal=android&version=V3.1.3";

    private ChatSiteServer server;

    @Before
    public void setUp() throws Exception {
        ChatSdk.reset();
        server = ChatSiteServer.start();
        ChatSdk.init(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesAndParsesTheServerList() {
        Map<String, String> servers = SDKCoreManager.getInstance().getServer("test");

        assertEquals(1, server.requests("/api/gate/").size());
        assertEquals("GET", server.requests("/api/gate/").get(0).method);
        assertEquals(GATE, server.requests("/api/gate/").get(0).uri);
        assertEquals(server.base() + "/dolphin", servers.get("waiterServer"));
        assertEquals(server.base(), servers.get("httpServer_acount"));
        assertEquals("tcp://127.0.0.1:1883", servers.get("im_server"));
        assertEquals(server.base() + "/pigeon", servers.get("im_http"));
        assertEquals(server.base() + "/setting", servers.get("setting_server"));
        assertEquals(server.base() + "/trail", servers.get("trail_server"));
        assertEquals(server.base() + "/fs", servers.get("file_server"));
        // the gate's clock is a minute ahead
        long correction = GlobalUtilFactory.getGlobalUtil().serverTime_correct;
        assertTrue(String.valueOf(correction), correction > 50000 && correction <= 60000);
    }

    @Test
    public void listIsKeptInMemoryAndInTheConfigDb() {
        SDKCoreManager.getInstance().getServer("test");
        SDKCoreManager.getInstance().getServer("test");
        assertEquals(1, server.requests("/api/gate/").size());

        // a new manager (as after destroySDK) reads the stored copy instead of asking the gate
        NServersManager.getInstance().destroyInstatnce();
        Map<String, String> servers = SDKCoreManager.getInstance().getServer("test");
        assertEquals(1, server.requests("/api/gate/").size());
        assertEquals(server.base() + "/setting", servers.get("setting_server"));
    }

    @Test
    public void emptyGateReplyIsRetried() {
        server.replyOnce("/api/gate/", 200, "");

        Map<String, String> servers = SDKCoreManager.getInstance().getServer("test");

        assertTrue(server.requests("/api/gate/").size() >= 2);
        assertEquals(server.base() + "/fs", servers.get("file_server"));
    }

    @Test
    public void unusableGateRepliesGiveNoServers() {
        // too short to be a list: dropped, no retry
        server.reply("/api/gate/", 200, "{\"serverAddr\":{}}");
        assertTrue(SDKCoreManager.getInstance().getServer("test").isEmpty());
        assertEquals(1, server.requests("/api/gate/").size());

        // long enough but without servers
        server.reply("/api/gate/", 200, "{\"productInfo\":{\"NPanther\":\"3.1.3\",\"NPigeon\":\"3.1.3\",\"NSkyEye\":\"3.1.3\"}}");
        assertTrue(SDKCoreManager.getInstance().getServer("test").isEmpty());
        assertEquals(2, server.requests("/api/gate/").size());
    }
}
