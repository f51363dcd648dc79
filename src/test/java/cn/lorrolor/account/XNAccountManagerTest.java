package cn.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.SDKCoreManager;

/**
 * Account-centre login (SDKCoreManager.login -> XNAccountManager.initNAcc): a failing account
 * centre is error 11001; after logout the guest (empty user id) logs in with the device id and
 * gets ntid and token.
 */
@RunWith(RobolectricTestRunner.class)
public class XNAccountManagerTest {

    @Rule
    public final ChatSdk.Site chat = new ChatSdk.Site();

    @Test
    public void failedAccountCentreThenGuestLogin() throws Exception {
        chat.server.fail("/account/login", 503, 1);
        assertEquals(11001, ChatSdk.login("u1001", "Alice"));

        // logout logs the visitor in again as a guest
        assertEquals(0, Lorrolor.getInstance().logout());
        ChatSdk.waitFor("guest login", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray given = chat.server.received("login", 0);
                // Exactly one login event is expected, the guest's, and its token must already be
                // stored before the assertions below run.
                return given.length() == 1 && given.getJSONObject(0).getJSONObject("detail").getString("token")
                        .equals(SDKCoreManager.getInstance().getToken());
            }
        });
        JSONObject given = chat.lastLogin();
        List<JSONObject> logins = chat.requests("/account/login");
        // The refused user login first, then the guest's.
        assertEquals(2, logins.size());
        String guest = logins.get(1).getString("uri");
        // The guest sends an empty user id and name but a non-empty device id.
        assertTrue(guest, guest.contains("siteid=" + ChatSdk.SITE_ID + "&userid=&username=&deviceid=")
                && !guest.endsWith("deviceid="));
        assertEquals(given.getString("ntid"), SDKCoreManager.getInstance().getNtid());
        assertEquals(given.getJSONObject("detail").getString("token"), SDKCoreManager.getInstance().getToken());
        assertEquals(XNAccountManager.LOGIN_GUEST, SDKCoreManager.getInstance().getLoginType());
    }
}
