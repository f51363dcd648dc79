package cn.lorrolor.trailcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.ChatSiteServer;
import cn.lorrolor.manager.SDKCoreManager;

/**
 * Trails (SDKCoreManager.startAction -> TrailManager): while the trail server fails, the latest
 * trail of each type is kept, and it goes out before the next trail once the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrailManagerTest {

    private ChatSiteServer server;

    @Before
    public void setUp() throws Exception {
        ChatSdk.reset();
        server = ChatSiteServer.start();
        ChatSdk.init(server);
        assertEquals(0, ChatSdk.login("u1001", "Alice"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void latestTrailKeptWhileServerFailsAndSentFirstAfterwards() throws Exception {
        int before = server.requests("/trail/").size();
        server.reply("/trail/", 503, "");
        SDKCoreManager.getInstance().startAction(TrailType.none, trail("Cart"));
        SDKCoreManager.getInstance().startAction(TrailType.none, trail("Checkout"));

        server.reply("/trail/", 200, "{}");
        SDKCoreManager.getInstance().startAction(TrailType.push, trail("Paid"));

        List<ChatSiteServer.Request> sent = server.requests("/trail/");
        // two failed, then the kept "none" trail (the latest only) and the new one
        assertEquals(before + 4, sent.size());
        String kept = URLDecoder.decode(sent.get(before + 2).bodyText(), "UTF-8");
        String latest = URLDecoder.decode(sent.get(before + 3).bodyText(), "UTF-8");
        assertTrue(kept, kept.contains("type=none") && kept.contains("\"title\":\"Checkout\""));
        assertTrue(latest, latest.contains("type=push") && latest.contains("\"title\":\"Paid\"")
                && latest.contains("ntid=ntid-visitor-1"));
    }

    private static TrailCollector trail(String title) {
        TrailCollector trail = new TrailCollector();
        trail.title = title;
        trail.pagelevel = "2";
        return trail;
    }
}
