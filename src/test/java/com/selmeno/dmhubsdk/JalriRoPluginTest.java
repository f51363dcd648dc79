package com.selmeno.dmhubsdk;

import com.selmeno.dmhubsdk.stub.CollectorStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each job of JalriRoPlugin, called as the page's cordova.exec does, up to what the collector receives. */
@RunWith(RobolectricTestRunner.class)
public class JalriRoPluginTest {
    @Rule
    public final AnalyticsHost app = new AnalyticsHost();

    @Test
    public void setIdentityMarksLaterEventsAndResendsDeviceAndPushInfo() throws Exception {
        // The immediate bridge reply must be a success for this service's first callback.
        assertTrue(app.exec("setIdentity", "mobile", "13800000000").contains("S01 JalriRoPlugin1"));
        app.exec("track", "login", new JSONObject());
        // Three seconds let the push info go out before the background flush.
        app.advance(3000);
        app.background();
        JSONObject login = app.event("login");
        assertEquals("mobile", login.getString("identityType"));
        assertEquals("13800000000", login.getString("identityValue"));
        assertEquals(1, login.getInt("c_transform"));
        // The last device-info post is the one sent after setIdentity, so it must carry the new
        // value.
        String lastDeviceInfo = last(app.collector.posts(CollectorStandIn.DEVICE_INFO)).body;
        assertTrue(lastDeviceInfo, lastDeviceInfo.contains("\"identityValue\":\"13800000000\""));
        assertTrue(last(app.collector.posts(CollectorStandIn.PUSH_INFO)).body.contains("\"identityType\":\"mobile\""));
    }

    @Test
    public void currentIdentityAnswersTheStoredOne() throws Exception {
        app.exec("setIdentity", "email", "a@b.example");
        // Lets pending work finish so the stored identity is in place before it is read back.
        app.drain();
        String reply = app.exec("currentIdentity");
        assertTrue(reply, reply.endsWith("{\"identityType\":\"email\",\"identityValue\":\"a@b.example\"}"));
    }

    @Test
    public void clearIdentityDropsItFromLaterEvents() throws Exception {
        app.exec("setIdentity", "mobile", "13800000000");
        app.exec("clearIdentity");
        app.exec("track", "browse", new JSONObject());
        app.background();
        // After clearIdentity the event has no identityType key at all, not an empty one.
        assertFalse(app.event("browse").has("identityType"));
    }

    @Test
    public void trackSendsTheEventWithItsTypedProperties() throws Exception {
        app.exec("track", "buy", new JSONObject().put("price", 12.5).put("paid", true));
        app.background();
        JSONObject buy = app.event("buy");
        // With track, numbers and booleans keep their JSON types; appName and platform are added
        // to the event.
        assertEquals(12.5, buy.getDouble("price"), 0);
        assertEquals(Boolean.TRUE, buy.get("paid"));
        assertEquals("jalriro-demo", buy.getString("appName"));
        assertEquals("android", buy.getString("platform"));
    }

    @Test
    public void trackMapSendsEveryPropertyAsText() throws Exception {
        app.exec("trackMap", "share", new JSONObject().put("count", 3).put("to", "wechat"));
        app.background();
        JSONObject share = app.event("share");
        // trackMap sends the number 3 as the string "3".
        assertEquals("3", share.get("count"));
        assertEquals("wechat", share.get("to"));
    }

    @Test
    public void openAndExitViewGiveTheTimeSpentInTheView() throws Exception {
        app.exec("trackOpenView", "cart");
        // Real time, not the advanced clock: the duration reported at exit must be at least these
        // 30 ms.
        Thread.sleep(30);
        app.exec("trackExitView", "cart");
        app.background();
        assertEquals("cart", app.event("open_mobile_view").getString("targetName"));
        JSONObject exit = app.event("exit_mobile_view");
        assertEquals("cart", exit.getString("targetName"));
        assertTrue(exit.toString(), exit.getLong("viewDuration") >= 30);
    }

    @Test
    public void startReportsFirstOpenDeviceInfoAndPushInfo() throws Exception {
        app.advance(3000);
        app.background();
        assertNotNull(app.event("first_open_mobile_app"));
        // The first device-info post includes utm data.
        assertTrue(app.collector.posts(CollectorStandIn.DEVICE_INFO).get(0).body.contains("\"utm\""));
        String pushInfo = app.collector.posts(CollectorStandIn.PUSH_INFO).toString();
        // Both push providers must appear among the push-info posts.
        assertTrue(pushInfo, pushInfo.contains("\"provider\":\"jpush\"") && pushInfo.contains("\"provider\":\"getui\""));
    }

    @Test
    public void comingBackAfterTheSessionTimeoutStartsANewSession() throws Exception {
        app.background();
        SpfStorage storage = SpfStorage.getInstance(null, null);
        String firstSession = storage.getSessionId();
        // Puts the last pause 31 s back, past the session timeout, so resume must start a session
        // with a new id and an open_mobile_app event.
        storage.setLastPauseTime(System.currentTimeMillis() - 31000);
        app.controller.start().resume();
        app.background();
        JSONObject open = app.event("open_mobile_app");
        assertNotNull(open);
        assertFalse(firstSession.equals(storage.getSessionId()));
        assertTrue(open.getString("utma"), open.getString("utma").endsWith(".3"));
    }

    @Test
    public void aCrashIsTrackedFlushedAndPassedOn() throws Exception {
        // A one-slot array lets the anonymous handler hand the crash back to the test.
        final Throwable[] passedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The SDK chains to the handler it found when it started; start it again over a recording one.
        app.stop();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn[0] = e;
            }
        });
        try {
            app.start();
            IllegalStateException crash = new IllegalStateException("boom");
            // Calls the handler the SDK installed, as the runtime would for an uncaught exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            app.drain();
            // The same Throwable must reach the handler that was in place before the SDK started.
            assertEquals(crash, passedOn[0]);
            // crashedReason is the Throwable's toString, class name then message.
            assertEquals("java.lang.IllegalStateException: boom", app.event("mobile_app_crashed").getString("crashedReason"));
        } finally {
            app.stop();
            // Restores the earlier handler so later tests do not see the recording one.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static CollectorStandIn.Post last(java.util.List<CollectorStandIn.Post> posts) {
        // Fails with an index error when the list is empty.
        return posts.get(posts.size() - 1);
    }
}
