package com.selmeno.dmhubsdk;

import android.os.Looper;

import com.selmeno.dmhubsdk.stub.CollectorStandIn;
import com.solvilio.cordova.CordovaHost;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the Cordova host with JalriRoPlugin (config.xml, onload) and the stand-in collector;
 * clears the SDK's process-wide singletons first, as Robolectric keeps statics between tests.
 * In a test class, {@code @Rule public final AnalyticsHost app = new AnalyticsHost();} starts it before
 * each test and stops it after; elsewhere {@code new AnalyticsHost().start()} … {@code stop()}.
 */
public class AnalyticsHost extends ExternalResource {
    public CollectorStandIn collector;
    public ActivityController<CordovaHost> controller;
    public CordovaHost host;

    public AnalyticsHost start() throws Exception {
        // Cleared first as well, so a test that never called stop leaves nothing behind.
        clearSdk();
        collector = CollectorStandIn.start();
        // setup runs create, start and resume, and config.xml loads JalriRoPlugin on load.
        controller = Robolectric.buildActivity(CordovaHost.class).setup();
        host = controller.get();
        return this;
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** cordova.exec("JalriRoPlugin", action, args) and its answer. */
    public String exec(String action, Object... args) {
        // Arguments go into the JSON array in the order given.
        JSONArray array = new JSONArray();
        for (Object a : args) {
            array.put(a);
        }
        return host.exec("JalriRoPlugin", action, array);
    }

    /** Waits until the SDK's worker thread has handled everything due now. */
    public void drain() throws InterruptedException {
        // Reads the private fields instance, worker and handler by name; renaming any of them
        // breaks this.
        AnalyticsMessages messages = (AnalyticsMessages) staticValue(AnalyticsMessages.class, "instance");
        android.os.Handler handler = (android.os.Handler) fieldValue(fieldValue(messages, "worker"), "handler");
        final CountDownLatch done = new CountDownLatch(1);
        // Posted on the worker's looper, it runs after the messages already due there, and then
        // opens the latch.
        new android.os.Handler(handler.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The result is ignored: after 10 s this returns even if the worker never got to the
        // runnable.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Moves the clock on by ms (delayed flushes, push info, retries) and lets the worker run what fell due. */
    public void advance(long ms) throws InterruptedException {
        // Work already queued runs at the old time first; after the clock moves, what became due
        // runs.
        drain();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        drain();
    }

    /** Sends the app to the background: the lifecycle callbacks track the pause and flush. */
    public void background() throws InterruptedException {
        controller.pause().stop();
        // 600 ms on the main looper lets the lifecycle callbacks' delayed work run; the flush then
        // finishes on the worker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        drain();
    }

    /** The events of every batch the collector received. */
    public List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (CollectorStandIn.Post p : collector.posts(CollectorStandIn.EVENTS)) {
            // Each post body is a JSON array of events; the events are returned in the order
            // received.
            JSONArray batch = new JSONArray(p.body);
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * The first event with that name, or null if none arrived.
     */
    public JSONObject event(String name) throws Exception {
        for (JSONObject e : events()) {
            if (name.equals(e.getString("event"))) {
                return e;
            }
        }
        return null;
    }

    public void stop() {
        collector.stop();
        clearSdk();
    }

    private static void clearSdk() {
        AnalyticsMessages messages = (AnalyticsMessages) staticValue(AnalyticsMessages.class, "instance");
        if (messages != null) {
            Object handler = fieldValue(fieldValue(messages, "worker"), "handler");
            if (handler != null) {
                ((android.os.Handler) handler).getLooper().quit();
            }
        }
        ExceptionHandler crashHandler = (ExceptionHandler) staticValue(ExceptionHandler.class, "instance");
        if (crashHandler != null) {
            // Puts back the handler that the SDK's ExceptionHandler kept, before that static is
            // cleared.
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) fieldValue(crashHandler, "defaultHandler"));
        }
        Class<?>[] classes = { JalriRoSDK.class, JalriRoCore.class, SdkConfig.class, SpfStorage.class, AnalyticsMessages.class,
                JalriRoDbAdapter.class, SystemInfo.class, ExceptionHandler.class, JalriRoActivityLifecycleCallbacks.class };
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, non-final reference fields are nulled. Finals and primitive
                    // statics keep their values across tests.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object staticValue(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fieldValue(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
