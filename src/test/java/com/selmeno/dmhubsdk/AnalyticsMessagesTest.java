/*
 * Checks through the host app how tracked events wait in the SQLite queue and when they leave it.
 * They go out once the flush interval passes or a full batch is ready. A failed post keeps its
 * batch for a retry a minute later, and the collector's reply decides whether a batch is dropped
 * or kept. Each test moves time with advance, drain and background, then counts the collector's
 * event posts and reads the queue back.
 */
package com.selmeno.dmhubsdk;

import com.selmeno.dmhubsdk.stub.CollectorStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The SQLite queue and the batched flush: when it sends, what it keeps, how it retries. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsMessagesTest {
    @Rule
    public final AnalyticsHost app = new AnalyticsHost();

    @Test
    public void queuedEventsGoOutAfterTheFlushIntervalOrAtOnceWhenTheBatchIsFull() throws Exception {
        app.exec("track", "e0", new JSONObject());
        // Only 29 s have passed, so nothing is posted yet; one more second sends the one-event
        // batch.
        app.advance(29000);
        assertEquals(0, sent());
        app.advance(1000);
        assertEquals(1, sent());
        // A null from the queue is read as empty, so the sent batch was removed.
        assertNull(queued());
        // BulkUploadLimit (40) queued events are sent without waiting for the interval.
        for (int i = 1; i <= 40; i++) {
            app.exec("track", "e" + i, new JSONObject());
        }
        app.drain();
        assertEquals(2, sent());
        // The second post must carry exactly those 40 events.
        assertEquals(40, new JSONArray(app.collector.posts(CollectorStandIn.EVENTS).get(1).body).length());
    }

    @Test
    public void aFailedBatchIsKeptAndRetriedAfterAMinute() throws Exception {
        // The next reply is 503, so the first post of the batch fails.
        app.collector.replyNext(503, "busy");
        app.exec("track", "pay", new JSONObject());
        app.background();
        assertEquals(1, sent());
        assertNotNull(queued());
        // Still inside the minute, so no retry has been posted.
        app.advance(59000);
        assertEquals(1, sent());
        app.advance(1000);
        assertEquals(2, sent());
        assertNull(queued());
        // The retried post holds "pay" at index 1 of its batch.
        assertEquals("pay", new JSONArray(app.collector.posts(CollectorStandIn.EVENTS).get(1).body)
                .getJSONObject(1).getString("event"));
    }

    @Test
    public void aReadableErrorReplyDropsTheBatchAndAnUnreadableOneKeepsIt() throws Exception {
        app.collector.replyNext(200, "{\"error_code\":40001,\"error\":\"illegal appid\"}");
        app.exec("track", "a", new JSONObject());
        app.background();
        // A reply that parses with an error code empties the queue even though the status is 200.
        assertNull(queued());
        app.collector.replyNext(200, "<html>gateway</html>");
        app.exec("track", "b", new JSONObject());
        // Brings the host back to the foreground so the next background() flushes again.
        app.controller.start().resume();
        app.background();
        // The unreadable reply does not cause a further post here; its batch stays queued.
        assertEquals(2, sent());
        assertNotNull(queued());
    }

    private int sent() {
        return app.collector.posts(CollectorStandIn.EVENTS).size();
    }

    private String[] queued() {
        // Reads the records kept for jalriro-demo, the app name the events also carry.
        return JalriRoDbAdapter.getInstance(RuntimeEnvironment.getApplication()).fetchRecords("jalriro-demo", true);
    }
}
