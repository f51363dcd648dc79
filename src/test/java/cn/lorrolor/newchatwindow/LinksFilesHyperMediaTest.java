package cn.lorrolor.newchatwindow;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;

import cn.lorrolor.ChatWindowFixture;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.outer.OnHyperUrlListener;
import cn.lorrolor.api.inf.outer.OnUrlClickListener;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftFileView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftHyperMediaView;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;
import cn.lorrolor.popHyper.PopHyperActivity;
import cn.lorrolor.utils.HyperJavascript;
import cn.lorrolor.utils.common.XNExplorerActivity;

import com.lorrolor.xnchatui.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24: what the agent sends as a link, a file or a hyper-media card, opened from the chat window.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksFilesHyperMediaTest {

    @Rule
    public final ChatWindowFixture f = new ChatWindowFixture();

    @After
    public void tearDown() {
        // Lorrolor is a singleton, so a listener set by one test would still be set in the next;
        // clearing both lets the second test see what the SDK does with no host listener.
        Lorrolor.getInstance().setOnUrlClickListener(null);
        Lorrolor.getInstance().setOnHyperUrlListener(null);
    }

    @Test
    public void linkGoesToTheHostFileOpensInTheBrowserCardCallsBackThroughItsBridge() throws Exception {
        // Both listeners write to this one list with a prefix, so the assertions can tell which
        // listener fired and in what order: index 0 is the link and index 1 the card.
        final List<String> urls = new ArrayList<>();
        Lorrolor.getInstance().setOnUrlClickListener(new OnUrlClickListener() {
            public void onUrlMsgClick(String url) {
                urls.add("link " + url);
            }
        });
        Lorrolor.getInstance().setOnHyperUrlListener(new OnHyperUrlListener() {
            public void OnOpenHyperUrl(String url) {
                urls.add("hyper " + url);
            }
        });
        f.open("");

        // A link in the agent's text: tapping it calls the host's listener.
        f.server.agentSay(null, "See http://shop.example.test/order/7 please");
        final LeftTextView text = awaitRow(LeftTextView.class);
        Spanned shown = (Spanned) text.tvContent.getText();
        // Linkified text carries its URL as a ClickableSpan; the test calls the first span's
        // onClick directly instead of simulating a touch at its position.
        ClickableSpan[] spans = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertTrue(spans.length > 0);
        spans[0].onClick(text.tvContent);
        // The URL reaches the host exactly as written, without the words around it in the message.
        assertEquals("link http://shop.example.test/order/7", urls.get(0));

        // A file: the window lists it as text ("unknown", NSDKMsgUtils keeps no address for it), so
        // tapping it says the file can't be opened and opens nothing.
        f.server.agentSend(null, new JSONObject().put("msgtype", 17).put("message", "report.pdf")
                .put("url", f.server.baseUrl() + "/files/none/report.pdf").put("size", "2048"));
        LeftFileView file = awaitRow(LeftFileView.class);
        assertEquals("unknown", file.tvFileName.getText().toString());
        file.llFile.performClick();
        ChatWindowFixture.idle();
        assertEquals(f.chat.getString(R.string.nt_msg_file_open_failed), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when nothing was started, so this shows the tap opened
        // no viewer or browser.
        assertNull(shadowOf(f.chat).getNextStartedActivity());

        // A hyper-media card: its page is fetched from the magic server and shown in a WebView whose
        // "lorrolor" bridge hands a link to the host's hyper-media listener.
        f.server.agentSend(null, new JSONObject().put("msgtype", 15).put("message", "card")
                .put("params", new JSONObject().put("xn_siteid", "other").put("card", "c9")));
        LeftHyperMediaView card = awaitRow(LeftHyperMediaView.class);
        // The card's WebView is the first child of llWebview, and its shadow keeps the HTML last
        // passed to loadDataWithBaseURL.
        WebView web = (WebView) card.llWebview.getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<dt>card</dt><dd>c9</dd>"));
        // The message gave xn_siteid as "other", yet the page must carry the fixture's site, so
        // the site id in the page does not come from the card's params.
        assertTrue(page, page.contains("<dt>xn_siteid</dt><dd>" + ChatWindowFixture.SITE + "</dd>"));
        HyperJavascript bridge = (HyperJavascript) shadowOf(web).getJavascriptInterface("lorrolor");
        // Calls the Java side of the bridge directly, as the page's script would.
        bridge.setHyperMsg("http://127.0.0.1/card/c9");
        assertEquals("hyper http://127.0.0.1/card/c9", urls.get(1));
    }

    /**
     * Without host listeners: a link opens in the SDK's browser as written, the card's link opens
     * the browser by its action, its "pop" opens PopHyperActivity, whose own bridge sends a keyword
     * to the agent as the visitor's text.
     */
    @Test
    public void withoutHostListenersTheSdkOpensItsOwnPages() throws Exception {
        f.open("");
        // Mixed-case scheme and host: the assertion below expects the extra to keep that case
        // unchanged.
        f.server.agentSay(null, "See HTTP://Shop.Example.test/Order please");
        LeftTextView text = awaitRow(LeftTextView.class);
        Spanned shown = (Spanned) text.tvContent.getText();
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(text.tvContent);
        Intent browser = shadowOf(f.chat).getNextStartedActivity();
        // With no OnUrlClickListener set, the tap starts XNExplorerActivity by class and passes
        // the URL in the "urlintextmsg" extra.
        assertEquals(XNExplorerActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("HTTP://Shop.Example.test/Order", browser.getStringExtra("urlintextmsg"));

        f.server.agentSend(null, new JSONObject().put("msgtype", 15).put("message", "card")
                .put("params", new JSONObject().put("card", "c1")));
        LeftHyperMediaView card = awaitRow(LeftHyperMediaView.class);
        HyperJavascript bridge = (HyperJavascript) shadowOf((WebView) card.llWebview.getChildAt(0))
                .getJavascriptInterface("lorrolor");
        bridge.setHyperMsg("http://127.0.0.1/card/c1");
        final String pkg = f.chat.getPackageName();
        // The card's link instead starts its page by an action built from the package name, so
        // awaitStarted matches on the action, not on a class.
        Intent page = awaitStarted(pkg + ".exploreactivity");
        assertEquals("http://127.0.0.1/card/c1", page.getStringExtra("urlintextmsg"));

        String src = f.server.baseUrl() + "/magicbox/index?card=c2";
        bridge.setHyper4OpenOtherPage(new JSONObject().put("method", "pop")
                .put("params", new JSONObject().put("src", src)).toString());
        Intent pop = awaitStarted(pkg + ".popHyper");
        assertEquals(src, pop.getStringExtra("data"));
        // PopHyperActivity is built from the very intent the bridge started, so it sees the same
        // extras a real launch would.
        PopHyperActivity popped = Robolectric.buildActivity(PopHyperActivity.class, pop).setup().get();
        WebView popWeb = popped.findViewById(R.id.wv_content);
        // Taken before the keyword is sent and handed to awaitReceived along with the message kind
        // to wait for.
        int since = f.server.receivedCount();
        ((HyperJavascript) shadowOf(popWeb).getJavascriptInterface("lorrolor")).sendHyperText("track my order");
        JSONObject sent = f.server.awaitReceived("im:3006", since, 20000);
        // The keyword arrives as the text of an ordinary visitor message.
        assertEquals("track my order", sent.getJSONObject("detail").getString("text"));
    }

    /**
     * Polls the chat activity's queue of started intents until one with the given action turns up.
     * Each poll takes one intent off the queue, so intents with other actions that come before it
     * are consumed and dropped. The one-element array lets the anonymous Callable store what it
     * found, since it can only capture effectively final locals.
     */
    private Intent awaitStarted(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        f.until(action, new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(f.chat).getNextStartedActivity();
                if (i != null && action.equals(i.getAction())) {
                    found[0] = i;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Waits until at least one row view of the given class exists, then returns the last of the
     * rows f.rows lists, so after several messages of one kind the caller gets the last-listed
     * row.
     */
    private <T extends android.view.View> T awaitRow(final Class<T> kind) throws Exception {
        f.until(kind.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return !f.rows(kind).isEmpty();
            }
        });
        List<T> rows = f.rows(kind);
        return rows.get(rows.size() - 1);
    }
}
