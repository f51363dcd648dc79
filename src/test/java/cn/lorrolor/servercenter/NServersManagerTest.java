package cn.lorrolor.servercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * The server list: after initSDK with the gate address, SDKCoreManager.getServer (what settings,
 * upload, login and IM call) fetches it from the gate through NServersManager and ServerBean.
 */
@RunWith(RobolectricTestRunner.class)
public class NServersManagerTest {

    private static final String GATE_PATH = "/api/gate/visitant/" + ChatSdk.SITE_ID;
    private static final String GATE = GATE_PATH + "?terminal=android&version=V3.1.3";

    @Rule
    public final ChatSdk.Site chat = new ChatSdk.Site();

    @Test
    public void fetchesAndParsesTheServerList() throws Exception {
        // a list naming each service at its own address, the gate's clock a minute ahead
        String base = chat.server.baseUrl();
        // The reply names every service the mapping below reads, plus the gate's serverTime.
        chat.server.serve(GATE_PATH, "{\"serverAddr\":{"
                + "\"NDolphinServer\":{\"httpServer\":\"" + base + "/dolphin\"},"
                + "\"NMagicServer\":{\"httpServer\":\"" + base + "/magic\"},"
                + "\"NTAccountCenter-Visitant\":{\"httpServer\":\"" + base + "\"},"
                + "\"NPigeonServer\":{\"socketServer\":\"mqtt;tcp://127.0.0.1:1883;ws\",\"httpServer\":\"" + base + "/pigeon\"},"
                + "\"NSettingServer\":{\"httpServer\":\"" + base + "/setting\"},"
                + "\"NSkyEyeServer\":{\"httpServer\":\"" + base + "/trail\"},"
                + "\"NFileServer\":{\"httpServer\":\"" + base + "/fs\"}},"
                + "\"serverTime\":" + (System.currentTimeMillis() + 60000) + "}");

        Map<String, String> servers = SDKCoreManager.getInstance().getServer("test");

        List<JSONObject> gate = chat.requests("/api/gate/");
        assertEquals(1, gate.size());
        assertEquals("GET", gate.get(0).getString("method"));
        assertEquals(GATE, gate.get(0).getString("uri"));
        assertEquals(base + "/dolphin", servers.get("waiterServer"));
        assertEquals(base, servers.get("httpServer_acount"));
        assertEquals("tcp://127.0.0.1:1883", servers.get("im_server"));
        assertEquals(base + "/pigeon", servers.get("im_http"));
        assertEquals(base + "/setting", servers.get("setting_server"));
        assertEquals(base + "/trail", servers.get("trail_server"));
        assertEquals(base + "/fs", servers.get("file_server"));
        // the gate's clock is a minute ahead
        long correction = GlobalUtilFactory.getGlobalUtil().serverTime_correct;
        // The time between building the reply and reading it lowers the 60000, so any value up to
        // 10 seconds below it is accepted.
        assertTrue(String.valueOf(correction), correction > 50000 && correction <= 60000);
    }

    @Test
    public void listIsKeptInMemoryAndInTheConfigDb() {
        SDKCoreManager.getInstance().getServer("test");
        SDKCoreManager.getInstance().getServer("test");
        // The second call is answered from memory, so the gate sees one request.
        assertEquals(1, chat.requests("/api/gate/").size());

        // a new manager (as after destroySDK) reads the stored copy instead of asking the gate
        NServersManager.getInstance().destroyInstatnce();
        Map<String, String> servers = SDKCoreManager.getInstance().getServer("test");
        assertEquals(1, chat.requests("/api/gate/").size());
        // Without a served list, the server's default reply puts every service at its base
        // address.
        assertEquals(chat.server.baseUrl(), servers.get("setting_server"));
    }

    @Test
    public void emptyGateReplyIsRetried() {
        // a failing gate gives no body: the SDK reads it as an empty reply
        chat.server.failGate(1);

        Map<String, String> servers = SDKCoreManager.getInstance().getServer("test");

        // At least one failed request and one retry.
        assertTrue(chat.requests("/api/gate/").size() >= 2);
        assertEquals(chat.server.baseUrl(), servers.get("file_server"));
    }

    @Test
    public void unusableGateRepliesGiveNoServers() {
        // too short to be a list: dropped, no retry
        chat.server.serve(GATE_PATH, "{\"serverAddr\":{}}");
        // The result is empty, not null.
        assertTrue(SDKCoreManager.getInstance().getServer("test").isEmpty());
        assertEquals(1, chat.requests("/api/gate/").size());

        // long enough but without servers
        chat.server.serve(GATE_PATH, "{\"productInfo\":{\"NPanther\":\"3.1.3\",\"NPigeon\":\"3.1.3\",\"NSkyEye\":\"3.1.3\"}}");
        assertTrue(SDKCoreManager.getInstance().getServer("test").isEmpty());
        // This second reply is fetched fresh, as the count of 2 shows, because the first reply was
        // not kept.
        assertEquals(2, chat.requests("/api/gate/").size());
    }
}
