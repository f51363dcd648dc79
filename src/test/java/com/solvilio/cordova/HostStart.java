package com.solvilio.cordova;

import com.selmeno.dmhubsdk.AnalyticsHost;
import com.selmeno.dmhubsdk.stub.CollectorStandIn;

import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        System.out.println("Cordova host loaded " + host.webView().getUrl());
        for (PluginEntry entry : host.pluginEntries()) {
            System.out.println("plug-in " + entry.service + " -> " + entry.pluginClass);
        }
    }

    /** JalriRoPlugin (analytics): each action as the page calls it, then what the stand-in collector received. */
    @Test
    public void jalriRoPlugin() throws Exception {
        AnalyticsHost app = new AnalyticsHost().start();
        try {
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

    private static void print(AnalyticsHost app, String action, Object... args) {
        System.out.println("JalriRoPlugin." + action + " -> " + app.exec(action, args));
    }
}
