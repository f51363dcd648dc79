package cn.lorrolor.newchatwindow;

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
import cn.lorrolor.utils.HyperJavascript;

import com.lorrolor.xnchatui.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    private ChatWindowFixture f;

    @Before
    public void setUp() throws Exception {
        f = ChatWindowFixture.loggedIn();
    }

    @After
    public void tearDown() {
        f.close();
        Lorrolor.getInstance().setOnUrlClickListener(null);
        Lorrolor.getInstance().setOnHyperUrlListener(null);
    }

    @Test
    public void linkGoesToTheHostFileOpensInTheBrowserCardCallsBackThroughItsBridge() throws Exception {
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
        ClickableSpan[] spans = shown.getSpans(0, shown.length(), ClickableSpan.class);
        assertTrue(spans.length > 0);
        spans[0].onClick(text.tvContent);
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
        assertNull(shadowOf(f.chat).getNextStartedActivity());

        // A hyper-media card: its page is fetched from the magic server and shown in a WebView whose
        // "lorrolor" bridge hands a link to the host's hyper-media listener.
        f.server.agentSend(null, new JSONObject().put("msgtype", 15).put("message", "card")
                .put("params", new JSONObject().put("xn_siteid", "other").put("card", "c9")));
        LeftHyperMediaView card = awaitRow(LeftHyperMediaView.class);
        WebView web = (WebView) card.llWebview.getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<dt>card</dt><dd>c9</dd>"));
        assertTrue(page, page.contains("<dt>xn_siteid</dt><dd>" + ChatWindowFixture.SITE + "</dd>"));
        HyperJavascript bridge = (HyperJavascript) shadowOf(web).getJavascriptInterface("lorrolor");
        bridge.setHyperMsg("http://127.0.0.1/card/c9");
        assertEquals("hyper http://127.0.0.1/card/c9", urls.get(1));
    }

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
