package cn.lorrolor.trailcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.lorrolor.ChatSdk;
import cn.lorrolor.manager.SDKCoreManager;

/**
 * Trails (SDKCoreManager.startAction -> TrailManager): while the trail server fails, the latest
 * trail of each type is kept, and it goes out before the next trail once the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrailManagerTest {

    @Rule
    public final ChatSdk.Site chat = new ChatSdk.Site();

    @Before
    public void setUp() throws Exception {
        assertEquals(0, ChatSdk.login("u1001", "Alice"));
    }

    @Test
    public void latestTrailKeptWhileServerFailsAndSentFirstAfterwards() throws Exception {
        // Requests are counted by this path only; anything sent during login is skipped by
        // starting from before.
        String path = "/trail/" + ChatSdk.SITE_ID;
        int before = chat.requests(path).size();
        // The next two requests to this path answer 503, so both "none" trails below fail.
        chat.server.fail(path, 503, 2);
        SDKCoreManager.getInstance().startAction(TrailType.none, trail("Cart"));
        // Same type as "Cart", so it replaces the kept "none" trail; only "Checkout" is resent
        // later.
        SDKCoreManager.getInstance().startAction(TrailType.none, trail("Checkout"));

        // The server answers again here. The kept trail goes out first, then this one, at before +
        // 2 and before + 3.
        SDKCoreManager.getInstance().startAction(TrailType.push, trail("Paid"));

        List<JSONObject> sent = chat.requests(path);
        // two failed, then the kept "none" trail (the latest only) and the new one
        assertEquals(before + 4, sent.size());
        String kept = URLDecoder.decode(sent.get(before + 2).getString("body"), "UTF-8");
        String latest = URLDecoder.decode(sent.get(before + 3).getString("body"), "UTF-8");
        assertTrue(kept, kept.contains("type=none") && kept.contains("\"title\":\"Checkout\""));
        assertTrue(latest, latest.contains("type=push") && latest.contains("\"title\":\"Paid\"")
                && latest.contains("ntid=" + chat.lastLogin().getString("ntid")));
    }

    /**
     * Only title and pagelevel are set; the assertions find the title in the URL-decoded body.
     */
    private static TrailCollector trail(String title) {
        TrailCollector trail = new TrailCollector();
        trail.title = title;
        trail.pagelevel = "2";
        return trail;
    }
}
