package com.solvilio.cordova;

import org.apache.cordova.PluginEntry;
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
}
