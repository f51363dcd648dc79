package com.solvilio.cordova;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CordovaHostTest {

    @Test
    public void hostReadsConfigAndAnswersThePageBridge() {
        CordovaHost host = CordovaHost.start();
        assertNotNull(host.webView().getPluginManager());
        assertTrue(host.webView().getUrl(), host.webView().getUrl().endsWith("www/index.html"));
        // An unknown service is answered through the bridge with CLASS_NOT_FOUND_EXCEPTION (status 2).
        String reply = host.exec("NoSuchPlugin", "any", new JSONArray());
        assertTrue(reply, reply.contains("F02 NoSuchPlugin1"));
        assertEquals("", host.poll(0));
    }
}
