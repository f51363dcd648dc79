package cn.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.dbcenter.NDbManger;
import cn.lorrolor.dbcenter.configdb.NtConfigDbHelper;
import cn.lorrolor.imcloud.NIMManager;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.network.imInf.NIMClient;
import cn.lorrolor.network.imInf.utils.GlobalTimer;
import cn.lorrolor.network.netcore.NIMLogicManager;
import cn.lorrolor.servercenter.NServersManager;
import cn.lorrolor.settings.SettingsManager;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.trailcollector.TrailManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * Test helper: starts the chat SDK the way the lorrolor plug-in does (initSDK with the server
 * address, login), after clearing the process-wide singletons a previous test left behind
 * (Robolectric keeps static state between tests, while each test gets fresh files and databases).
 */
public final class ChatSdk {

    public static final String SITE_ID = "kf_9001";

    private ChatSdk() {
    }

    public static void reset() throws Exception {
        // The IM layer's statics: disconnect (stops sending, receipts checks, polling), then drop the
        // managers, so no message left without a receipt is sent again in the next test's conversation.
        NIMManager.getInstance().disconnectXNIMCC();
        nullStatic(NIMManager.class, "imManager");
        nullStatic(NIMClient.class, "nimClient");
        nullStatic(NIMLogicManager.class, "manager");
        NIMLogicManager.localMaxVersion = 0;
        NIMLogicManager.lastMsgTime = 0;
        NIMLogicManager.nextCheckInterval = 0;
        // The shared timer's tasks of the dropped SDK (its 2 s activity checker, receipt checks) would
        // act on the next test's SDK through the singletons.
        for (String tasks : new String[]{"_runnablelists", "_runlasttimelists"}) {
            Field field = GlobalTimer.class.getDeclaredField(tasks);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(GlobalTimer.getInstance())).clear();
        }
        nullStatic(SDKCoreManager.class, "manager");
        nullStatic(NSDKMsgUtils.class, "sInstance");
        nullStatic(NServersManager.class, "server");
        NDbManger.getInstance().destroyInstance();
        nullStatic(NtConfigDbHelper.class, "writableDatabase");
        nullStatic(GlobalUtilFactory.class, "globalUtil");
        XNAccountManager.getInstance().destroyInstance();
        TrailManager.getInstance().destroyInstance();
        SettingsManager.getInstance().destroyInstatnce();
        GlobalUtilFactory.siteId = null;
        GlobalUtilFactory.appContext = null;
    }

    /** As the plug-in's initialize: initSDK(activity, appKey, serverAddress). */
    public static void init(ChatServerStandIn server) {
        Lorrolor.getInstance().initSDK(RuntimeEnvironment.getApplication(), SITE_ID, server.baseUrl());
    }

    /** As the plug-in's login action; returns the error code, or 0 on success. */
    public static int login(String userId, String userName) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger code = new AtomicInteger(-1);
        Lorrolor.getInstance().login(userId, userName, new LorrolorCoreCallback() {
            @Override
            public void successed() {
                code.compareAndSet(-1, 0);
                done.countDown();
            }

            @Override
            public void failed(int errorCode) {
                code.compareAndSet(-1, errorCode);
                done.countDown();
            }
        });
        assertTrue("login answered", done.await(20, TimeUnit.SECONDS));
        return code.get();
    }

    /** Init and login, then the IM login and a request for an agent as the window makes them; the conversation's id. */
    public static String conversation(ChatServerStandIn server) throws Exception {
        init(server);
        assertEquals(0, login("u1", "Ann"));
        SDKCoreManager.getInstance().autoLoginIM(0);
        assertNotNull(server.awaitReceived("handshake", 0, 20000));
        NSDKMsgUtils.getInstance().requestWaiter();
        waitFor("a conversation", new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                return NSDKMsgUtils.getInstance().getCurrentConversationInfo() != null;
            }
        });
        return NSDKMsgUtils.getInstance().getCurrentConversationInfo().getConverid();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * For a test class, {@code @Rule public final ChatSdk.Site chat = new ChatSdk.Site();}: before each test
     * (and its @Before) a reset SDK initialised against a stand-in chat server started for it
     * ({@code chat.server}); the server is stopped after the test.
     */
    public static final class Site extends ExternalResource {
        public ChatServerStandIn server;

        @Override
        protected void before() throws Exception {
            reset();
            server = ChatServerStandIn.start();
            init(server);
        }

        @Override
        protected void after() {
            server.stop();
        }

        /** The HTTP requests the stand-in received whose path starts with prefix (method, uri, action, contentType, body). */
        public List<JSONObject> requests(String prefix) {
            List<JSONObject> found = new ArrayList<JSONObject>();
            JSONArray all = server.received("http", 0);
            for (int i = 0; i < all.length(); i++) {
                JSONObject request = all.optJSONObject(i).optJSONObject("detail");
                if (request.optString("path").startsWith(prefix)) {
                    found.add(request);
                }
            }
            return found;
        }

        /** The stand-in's latest login event: its ntid, and the token it gave under detail. */
        public JSONObject lastLogin() {
            JSONArray logins = server.received("login", 0);
            assertTrue("a login reached the stand-in", logins.length() > 0);
            return logins.optJSONObject(logins.length() - 1);
        }
    }

    private static void nullStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        if (old instanceof SQLiteDatabase) {
            ((SQLiteDatabase) old).close();
        }
        field.set(null, null);
    }
}
