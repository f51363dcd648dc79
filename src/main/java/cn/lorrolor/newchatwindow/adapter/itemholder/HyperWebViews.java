/*
 * Builds and places the WebViews used by hyper-media rows. create configures a SafeWebView,
 * exposes HyperJavascript as lorrolor and loads the message's HTML. attach moves a view, new or
 * cached, into a row container.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.baidu.security.api.webview.SafeWebView;

import cn.lorrolor.utils.HyperJavascript;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 超媒体消息的 WebView：与聊天窗口底部快照相同的设置，页面可通过 "lorrolor" 接口回调 SDK
 */
final class HyperWebViews {

    private HyperWebViews() {
    }

    static WebView create(Context context, NMsg msg) {
        final SafeWebView webView = new SafeWebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // setMixedContentMode exists from API 21, hence the version check.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.addJavascriptInterface(new HyperJavascript(), "lorrolor");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 离开消息本身的页面后不再暴露接口
                view.removeJavascriptInterface("lorrolor");
                // The link is loaded in the same view, and true is returned so the WebView does
                // not load it again itself.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // hyperurl is the base for relative links and resources; a null body loads as an empty
        // page.
        webView.loadDataWithBaseURL(msg.hyperurl, msg.hyperhtml == null ? "" : msg.hyperhtml, "text/html", "utf-8", null);
        return webView;
    }

    /** 缓存的 WebView 可能还挂在回收前的行上，先取下再放入 */
    static void attach(ViewGroup container, WebView webView) {
        // Emptied first, so a null view leaves the container blank rather than showing a previous
        // row's page.
        container.removeAllViews();
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        container.addView(webView);
    }
}
