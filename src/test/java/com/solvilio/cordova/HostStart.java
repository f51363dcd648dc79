package com.solvilio.cordova;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.outer.OnReceiveNMsgListener;
import cn.lorrolor.conversation.restful.templateid.TemplateIdInfo;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.manager.inf.outer.LorrolorGetTemplateIdsCallbak;
import cn.lorrolor.standin.ChatServerStandIn;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.selmeno.dmhubsdk.AnalyticsHost;
import com.solvilio.cordova.lorrolor.LorrolorPluginTest;
import com.selmeno.dmhubsdk.stub.CollectorStandIn;

import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The program's start (README): the Cordova host app under Robolectric with the plug-ins that
 * res/xml/config.xml names; prints what the host loaded.
 * Run: mvn -B -q test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

    @Test
    public void run() {
        CordovaHost host = CordovaHost.start();
        // The URL of the page config.xml names as the launch page.
        System.out.println("Cordova host loaded " + host.webView().getUrl());
        for (PluginEntry entry : host.pluginEntries()) {
            // One line per plug-in entry: service name, then class.
            System.out.println("plug-in " + entry.service + " -> " + entry.pluginClass);
        }
    }

    /** JalriRoPlugin (analytics): each action as the page calls it, then what the stand-in collector received. */
    @Test
    public void jalriRoPlugin() throws Exception {
        // Started by hand rather than as a rule, so it has to be stopped in the finally block.
        AnalyticsHost app = new AnalyticsHost().start();
        try {
            // Asked once before setIdentity and again after drain, to show the stored identity.
            print(app, "currentIdentity");
            print(app, "setIdentity", "mobile", "13800000000");
            app.drain();
            print(app, "currentIdentity");
            print(app, "track", "buy", new JSONObject().put("price", 12.5).put("sku", "A-1"));
            print(app, "trackMap", "share", new JSONObject().put("count", 3));
            print(app, "trackOpenView", "cart");
            print(app, "trackExitView", "cart");
            print(app, "clearIdentity");
            print(app, "track", "browse", new JSONObject());
            // Push info goes out 3 s after start; going to the background flushes the queued events.
            app.advance(3000);
            app.background();
            // A null path gives every post; event posts are skipped here and shown one event per
            // line below.
            for (CollectorStandIn.Post post : app.collector.posts(null)) {
                if (!CollectorStandIn.EVENTS.equals(post.path)) {
                    System.out.println("collector received " + post);
                }
            }
            for (JSONObject event : app.events()) {
                System.out.println("collector received event " + event);
            }
        } finally {
            app.stop();
        }
    }

    /**
     * lorrolor (chat): the stand-in chat server on 127.0.0.1:47820 (config.xml's lorrolorServerAddressAndroid
     * and assets/xnsdkconfig.xml), each action as the page calls it, the SDK calls the plug-in doesn't
     * expose, and what the agent side received.
     */
    @Test
    public void lorrolor() throws Exception {
        // Port 47820 matches the server address in config.xml and assets/xnsdkconfig.xml.
        ChatServerStandIn server = ChatServerStandIn.start(47820, 0);
        LorrolorPluginTest.resetSdkState();
        try {
            CordovaHost host = CordovaHost.start();
            // Prints the site id and server header the plug-in's initialize left in
            // GlobalUtilFactory.
            System.out.println("lorrolor initialize: initSDK(" + GlobalUtilFactory.siteId + ", "
                    + GlobalUtilFactory.getGlobalUtil().serverHeader + ")");
            Lorrolor.getInstance().setOnReceiveNMsgListener(new OnReceiveNMsgListener() {
                @Override
                public void onReceiveNMsg(String msgJson) {
                    System.out.println("OnReceiveNMsgListener <- " + msgJson);
                }
            });
            exec(host, "login", "u1", "Ann");
            // Results the login queues later reach the page only by polling; this waits up to 10 s
            // for them.
            System.out.println("  later: " + host.poll(10000));
            // Logs in again, this time with an empty user id.
            exec(host, "login", "", "Ann");
            // Counts what the server has so far, so the wait below only matches later messages.
            int since = server.receivedCount();
            exec(host, "sendMessage", "Hello, my order is late");
            server.awaitReceived("im:3006", since, 20000);
            server.agentSay(null, "Sorry to hear that, let me check.");
            // The agent's message reaches the page as a javascript: URL; this waits for the unread
            // router call.
            System.out.println("page <- " + awaitLoadedUrl(host, 10000));
            exec(host, "trail", new JSONObject().put("title", "Order 42").put("pagelevel", "2").put("pageid", "order-42"));
            final BlockingQueue<List<TemplateIdInfo>> groups = new LinkedBlockingQueue<>();
            // The SDK answers on a callback, so the queue carries the list back to this thread;
            // poll waits at most 10 s.
            Lorrolor.getInstance().getTemplateIdInfo(new LorrolorGetTemplateIdsCallbak() {
                @Override
                public void onGetTemplateIdInfos(List<TemplateIdInfo> infos) {
                    groups.add(infos);
                }
            });
            for (TemplateIdInfo info : groups.poll(10, TimeUnit.SECONDS)) {
                System.out.println("getTemplateIdInfo -> " + info.templateid + " " + info.templatename);
            }
            // enableDebug and destroySDK are called on the SDK singleton directly, since the
            // plug-in does not expose them.
            System.out.println("enableDebug(true) -> " + Lorrolor.getInstance().enableDebug(true));
            System.out.println("enableDebug(false) -> " + Lorrolor.getInstance().enableDebug(false));
            System.out.println("destroySDK -> " + Lorrolor.getInstance().destroySDK());
            // init again, with no server address: the flash server of assets/xnsdkconfig.xml; the
            // saved account (u1) is logged in again by the SDK itself
            since = server.receivedCount();
            final BlockingQueue<String> init = new LinkedBlockingQueue<>();
            Lorrolor.getInstance().initSDK(host, "kf_9001", new LorrolorCoreCallback() {
                @Override
                public void successed() {
                    init.add("successed");
                }

                @Override
                public void failed(int errorCode) {
                    init.add("failed " + errorCode);
                }
            });
            // once, when init is on its way; the SDK's own login of the saved account follows
            System.out.println("initSDK(kf_9001, callback) -> " + init.poll(10, TimeUnit.SECONDS)
                    + ", server " + GlobalUtilFactory.getGlobalUtil().serverHeader);
            // Waits for the login the SDK sends by itself for the saved account after init.
            server.awaitReceived("login", since, 10000);
            since = server.receivedCount();
            exec(host, "sendMessage", "Hello again");
            server.awaitReceived("im:3006", since, 20000);
            since = server.receivedCount();
            exec(host, "logout");
            // After logout the run waits for a further message of type login.
            server.awaitReceived("login", since, 10000);
            // No type filter and index 0: the whole record of what the server received.
            JSONArray received = server.received(null, 0);
            for (int i = 0; i < received.length(); i++) {
                System.out.println("agent side received " + received.getJSONObject(i));
            }
        } finally {
            // Runs even after a failure, so the SDK is torn down and the port freed.
            Lorrolor.getInstance().destroySDK();
            server.stop();
        }
    }

    private static void exec(CordovaHost host, String action, Object... args) {
        // Each argument becomes one element of the bridge's JSON argument array.
        JSONArray array = new JSONArray();
        for (Object a : args) {
            array.put(a);
        }
        System.out.println("lorrolor." + action + array + " -> " + host.exec("lorrolor", action, array));
    }

    private static String awaitLoadedUrl(CordovaHost host, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String url = host.lastLoadedUrl();
        // Checks every 20 ms, idling the main looper so posted work can load the URL; on timeout
        // it returns whatever was last loaded, possibly null.
        while ((url == null || !url.contains("__onUnReadMessageRouter")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            url = host.lastLoadedUrl();
        }
        return url;
    }

    private static void print(AnalyticsHost app, String action, Object... args) {
        // Prints the action together with the host's immediate reply.
        System.out.println("JalriRoPlugin." + action + " -> " + app.exec(action, args));
    }
}
