package com.solvilio.cordova.lorrolor;

import cn.lorrolor.network.netcore.NIMLogicManager;
import cn.lorrolor.standin.ChatServerStandIn;

import com.solvilio.cordova.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LorrolorPluginTest {
    private ChatServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = ChatServerStandIn.start(47820, 0);
        NIMLogicManager.localMaxVersion = 0;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() throws Exception {
        CordovaHost host = CordovaHost.start();
        System.out.println("login -> " + host.exec("lorrolor", "login", new JSONArray().put("u1").put("Ann")));
        System.out.println("poll -> " + host.poll(10000));
        System.out.println("send -> " + host.exec("lorrolor", "sendMessage", new JSONArray().put("hello agent")));
        JSONObject got = server.awaitReceived("im:3006", 0, 20000);
        System.out.println("agent got " + got);
        System.out.println("all " + server.received(null, 0));
    }
}
