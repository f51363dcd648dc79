package com.solvilio.cordova;

import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Cordova host app under Robolectric: a CordovaActivity that loads the page named in
 * res/xml/config.xml, and calls the bridge as the page's cordova.exec does (prompt bridge).
 */
public class CordovaHost extends CordovaActivity {
    private static final String ORIGIN = "file:///android_asset/www/index.html";
    private String secret;
    private int callbackCount;
    /** Preferences to change before the plug-ins start (name -> value; null removes it), for the next start. */
    private static Map<String, String> preferenceChanges = new HashMap<String, String>();

    /** Starts the host with these config.xml preferences changed (null value: the preference left out). */
    public static CordovaHost start(Map<String, String> changes) {
        // Read by loadConfig during setup(). The finally block resets it so that later starts get
        // the plain config.
        preferenceChanges = changes;
        try {
            return start();
        } finally {
            preferenceChanges = new HashMap<String, String>();
        }
    }

    public static CordovaHost start() {
        // As on a device, the platform's crash handler is in place before the app starts: SDKs that
        // chain to it then pass a crash on instead of ending the test JVM.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                }
            });
        }
        return Robolectric.buildActivity(CordovaHost.class).setup().get();
    }

    @Override
    protected void loadConfig() {
        super.loadConfig();
        for (Map.Entry<String, String> change : preferenceChanges.entrySet()) {
            if (change.getValue() == null) {
                // Preference keys are kept in lowercase (set() lowercases them itself), so the
                // removal has to lowercase the key too.
                preferences.getAll().remove(change.getKey().toLowerCase(Locale.ENGLISH));
            } else {
                preferences.set(change.getKey(), change.getValue());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CordovaActivity doesn't load a page by itself. The host loads the configured start page,
        // as an app's main activity does.
        loadUrl(launchUrl);
    }

    public CordovaWebView webView() {
        return appView;
    }

    public java.util.List<org.apache.cordova.PluginEntry> pluginEntries() {
        return pluginEntries;
    }

    /** cordova.exec(service, action, args): what the bridge hands back to the page at once. */
    public String exec(String service, String action, JSONArray args) {
        // One counter for all services: the first exec on a fresh host gets "<service>1", whatever
        // the service.
        String callbackId = service + (++callbackCount);
        // The prompt bridge's exec form: the default value is [secret, service, action,
        // callbackId], and the message is the args JSON.
        return prompt(args.toString(), "gap:" + new JSONArray().put(Integer.parseInt(bridgeSecret()))
                .put(service).put(action).put(callbackId));
    }

    /** The plug-in results queued since the last call, as the page polls for them; waits up to timeoutMs for one. */
    public String poll(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs the work posted to the main looper, so that results plug-ins post there reach
            // the bridge queue.
            ShadowLooper.idleMainLooper();
            String r = prompt("1", "gap_poll:" + bridgeSecret());
            // An empty reply means nothing is queued yet. A timeout of 0 polls once.
            if (r.length() > 0 || System.currentTimeMillis() >= end) {
                return r;
            }
            SystemClock.sleep(20);
        }
    }

    /** The last javascript: URL the native side loaded into the page (events such as the unread router). */
    public String lastLoadedUrl() {
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }

    private String bridgeSecret() {
        if (secret == null) {
            // Each gap_init makes a new secret, so it is asked for once and cached. Asking again
            // would leave earlier calls with a stale one.
            secret = prompt("0", "gap_init:0");
        }
        return secret;
    }

    private String prompt(String message, String defaultValue) {
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        WebView view = (WebView) appView.getView();
        // The page's prompt() arrives here as a WebChromeClient.onJsPrompt call, made directly as
        // the WebView would.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, ORIGIN, message, defaultValue, result);
        // No answer from the bridge is reported as "".
        return answer[0] == null ? "" : answer[0];
    }
}
