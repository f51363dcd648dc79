package cn.lorrolor.network.imInf;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.netcore.NIMLogicManager;
import cn.lorrolor.network.netcore.NReceiver;
import cn.lorrolor.network.netcore.NSender;
import cn.lorrolor.standin.ChatServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The IM stack (NIMClient -> NIMLogicManager -> NIMMqttConnection/NMqttClient or IMHttpConnection,
 * frames by MessageCreater) against the stand-in chat server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class NIMClientTest {
    private static final String SITE = "kf_9001";

    private ChatServerStandIn server;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = ChatServerStandIn.start();
        // the IM layer is process-wide; each test is a new visitor on a new server
        ChatSdk.reset();
    }

    @After
    public void tearDown() {
        NIMClient.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void mqttLoginChatRequestAndAgentReply() throws Exception {
        connect("nt_mqtt", server.brokerUrl());
        assertEquals("status 10", events.poll(20, TimeUnit.SECONDS));
        assertNotNull(server.awaitReceived("handshake", 0, 1000));

        NIMClient.getInstance().pulish(chatRequest("nt_mqtt", "as1"));
        assertEvents("sent as1 true", "\"m\":5001");
        assertEquals(3003, server.awaitReceived("im", 0, 1000).getJSONObject("detail").getInt("m"));

        server.agentSay(null, "hello visitor");
        String reply = events.poll(10, TimeUnit.SECONDS);
        assertTrue(reply, reply.contains("\"m\":5003") && reply.contains("hello visitor"));
    }

    @Test
    public void unreachableBrokerFallsBackToHttp() throws Exception {
        int closedPort;
        ServerSocket socket = new ServerSocket(0);
        closedPort = socket.getLocalPort();
        socket.close();
        connect("nt_http", "tcp://127.0.0.1:" + closedPort);
        String status;
        do {
            status = events.poll(40, TimeUnit.SECONDS);
        } while ("status 11".equals(status));
        assertEquals("status 10", status);
        assertEquals(true, server.awaitReceived("handshake", 0, 1000).getJSONObject("detail").getBoolean("http"));

        // the receipt comes in the reply, the conversation by the poll of the short connection
        NIMClient.getInstance().pulish(chatRequest("nt_http", "as2"));
        assertEvents("sent as2 true", "\"m\":5001");
    }

    /**
     * After a teardown (stop) the sender and receiver end with the next message; a reconnect starts
     * them again on new threads and returns at once.
     */
    @Test
    public void theSenderAndReceiverStartAgainAfterATeardown() throws Exception {
        final NSender sender = new NSender("sender-again", NIMLogicManager.getInstance());
        final NReceiver receiver = new NReceiver("receiver-again", NIMLogicManager.getInstance());
        sender.start();
        receiver.start();
        sender.stop();
        receiver.stop();
        sender.sendMessage(new NIMMessage());
        receiver.receiveMessage(new NIMMessage());
        long end = System.currentTimeMillis() + 5000;
        while (threadAlive("sender-again") || threadAlive("receiver-again")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread reconnect = new Thread(new Runnable() {
            @Override
            public void run() {
                sender.start();
                receiver.start();
            }
        });
        reconnect.start();
        reconnect.join(2000);
        assertFalse("start ran the worker's loop on the caller", reconnect.isAlive());
        assertTrue(threadAlive("sender-again") && threadAlive("receiver-again"));
        sender.stop();
        receiver.stop();
        sender.sendMessage(new NIMMessage());
        receiver.receiveMessage(new NIMMessage());
    }

    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private void connect(String ntid, String brokerUrl) {
        NIMClientConfig config = new NIMClientConfig();
        config.set_userId(ntid);
        config.set_appkey(SITE);
        config.set_token("token-" + ntid);
        config.set_http_serverUrl(server.baseUrl());
        config.set_mqtt_brokerUrl(brokerUrl);
        config.set_mqtt_clientId("AD_machine1V_3_1_3" + SITE + ntid);
        config.setVersion("V_3_1_3");
        config._device.id = "machine1";
        NIMClient.getInstance().init(config, new NIMCallback() {
            @Override
            public void onLoginStatus(int status) {
                events.add("status " + status);
            }

            @Override
            public void onMessageArrived(NIMMessage message) {
                events.add("doc " + message.getContentString());
            }

            @Override
            public void onMessageSendStatus(String messageId, boolean isSuccess) {
                events.add("sent " + messageId + " " + isSuccess);
            }
        });
    }

    /** A 3003 chat request document, as SDKCoreManager.getDocMsg builds it. */
    private static NIMMessage chatRequest(String ntid, String messageid) throws Exception {
        JSONObject head = new JSONObject().put("m", 3003).put("u", ntid).put("t", "token-" + ntid)
                .put("e", SITE).put("v", "V3.1.3");
        JSONObject body = new JSONObject().put("type", 1).put("requestid", "r" + messageid)
                .put("templateid", SITE + "_template_1");
        NIMMessage message = new NIMMessage();
        message.setType(6);
        message.setSubType(11);
        message.setMessageid(messageid);
        message.setToUser(SITE + ":NDolphin");
        message.setContentString(new JSONObject().put("head", head).put("body", body).toString());
        return message;
    }

    /** The receipt and the conversation arrive, in either order (login status repeats are skipped). */
    private void assertEvents(String receipt, String conversation) throws InterruptedException {
        String first = nextMessageEvent();
        String second = nextMessageEvent();
        String both = first + " | " + second;
        assertTrue(both, receipt.equals(first) || receipt.equals(second));
        assertTrue(both, both.contains(conversation));
    }

    private String nextMessageEvent() throws InterruptedException {
        String event;
        do {
            event = events.poll(15, TimeUnit.SECONDS);
        } while (event != null && event.startsWith("status "));
        return event;
    }
}
