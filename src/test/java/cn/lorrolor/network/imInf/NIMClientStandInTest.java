package cn.lorrolor.network.imInf;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.servercenter.ServerBean;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.utils.base.GlobalConfig;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The IM stack as NIMManager joins it, against the stand-in chat server: the gate's server list
 * (NHttpUitls + ServerBean) gives the account centre, the broker and the IM HTTP address; the
 * account centre's token passes the IM handshake; in the conversation a chat request opens, the
 * visitor's words reach the agent side.
 */
@RunWith(RobolectricTestRunner.class)
public class NIMClientStandInTest {

    private static final String SITE = "kf_9001";

    @Test
    public void gateAddressesAndLoginCarryTheVisitorToTheAgent() throws Exception {
        ChatServerStandIn server = ChatServerStandIn.start();
        ChatSdk.reset();
        final BlockingQueue<Integer> status = new LinkedBlockingQueue<>();
        final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        try {
            GlobalConfig global = new GlobalConfig();
            global.siteId = SITE;
            global.serverHeader = server.baseUrl();
            assertTrue(GlobalUtilFactory.init(global));
            Map<String, String> servers = new ServerBean().parseServer(NHttpUitls.getInstance()
                    .doGet(server.baseUrl() + "/api/gate/visitant/" + SITE + "?terminal=android&version=V3.1.3").get("10"));
            JSONObject account = new JSONObject(NHttpUitls.getInstance().doGet(servers.get("httpServer_acount")
                    + "/account/login?siteid=" + SITE + "&userid=u1&username=Ann&deviceid=m1").get("10"));
            String ntid = account.getString("ntid");

            NIMClientConfig config = new NIMClientConfig();
            config.set_userId(ntid);
            config.set_userName("Ann");
            config.set_appkey(SITE);
            config.set_token(account.getString("token"));
            config.set_portraitUri("");
            config.set_http_serverUrl(servers.get("im_http"));
            config.set_mqtt_brokerUrl(servers.get("im_server"));
            config.set_mqtt_clientId("AD_m1V_3_1_3" + SITE);
            config.setConnectionType(0);
            config.setVersion("V_3_1_3");
            config._device.id = "m1";
            NIMClient.getInstance().init(config, new NIMCallback() {
                public void onLoginStatus(int s) {
                    status.add(s);
                }

                public void onMessageArrived(NIMMessage message) {
                    arrived.add(message.getContentString());
                }

                public void onMessageSendStatus(String messageId, boolean isSuccess) {
                    sent.add(messageId + ":" + isSuccess);
                }
            });
            assertEquals(Integer.valueOf(10), status.poll(20, TimeUnit.SECONDS));

            NIMClient.getInstance().pulish(document("as1", "{\"head\":{\"m\":3003},\"body\":{\"requestid\":\"R1\",\"templateid\":\""
                    + SITE + "_template_1\"}}"));
            assertEquals("as1:true", sent.poll(10, TimeUnit.SECONDS));
            JSONObject conversation = new JSONObject(arrived.poll(10, TimeUnit.SECONDS));
            assertEquals(5001, conversation.getInt("m"));
            String converid = conversation.getJSONObject("body").getString("converid");
            assertEquals("R1", conversation.getJSONObject("body").getJSONObject("conversationInfo").getString("requestid"));

            int since = server.receivedCount();
            NIMClient.getInstance().pulish(document("as2", "{\"head\":{\"m\":3006},\"body\":{\"converid\":\""
                    + converid + "\",\"messageid\":\"as2\",\"message\":\"My order is late\",\"msgtype\":11}}"));
            assertEquals("as2:true", sent.poll(10, TimeUnit.SECONDS));
            JSONObject received = server.awaitReceived("im:3006", since, 10000);
            assertNotNull(received);
            assertEquals("My order is late", received.getJSONObject("detail").getString("text"));
        } finally {
            NIMClient.getInstance().disconnect();
            server.stop();
        }
    }

    private static NIMMessage document(String messageid, String content) {
        NIMMessage message = new NIMMessage();
        message.setType(6);
        message.setSubType(11);
        message.setMessageid(messageid);
        message.setToUser(SITE + ":NDolphin");
        message.setContentString(content);
        return message;
    }
}
