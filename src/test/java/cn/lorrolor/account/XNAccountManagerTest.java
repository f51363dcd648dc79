package cn.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatSiteServer;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.SDKCoreManager;

/**
 * Account-centre login (SDKCoreManager.login -> XNAccountManager.initNAcc): a failing account
 * centre is error 11001; after logout the guest (empty user id) logs in with the device id and
 * gets ntid and token.
 */
@RunWith(RobolectricTestRunner.class)
public class XNAccountManagerTest {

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
    public void failedAccountCentreThenGuestLogin() throws Exception {
        server.replyOnce("/account/login", 503, "");
        assertEquals(11001, ChatSdk.login("u1001", "Alice"));

        // logout logs the visitor in again as a guest
        assertEquals(0, Lorrolor.getInstance().logout());
        ChatSdk.waitFor("guest login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "token-abc".equals(SDKCoreManager.getInstance().getToken());
            }
        });
        List<ChatSiteServer.Request> logins = server.requests("/account/login");
        assertEquals(2, logins.size());
        String guest = logins.get(1).uri;
        assertTrue(guest, guest.contains("siteid=" + ChatSdk.SITE_ID + "&userid=&username=&deviceid=")
                && !guest.endsWith("deviceid="));
        assertEquals("ntid-visitor-1", SDKCoreManager.getInstance().getNtid());
        assertEquals("token-abc", SDKCoreManager.getInstance().getToken());
        assertEquals(XNAccountManager.LOGIN_GUEST, SDKCoreManager.getInstance().getLoginType());
    }
}
