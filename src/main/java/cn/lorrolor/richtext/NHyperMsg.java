package cn.lorrolor.richtext;

import android.webkit.WebView;

/**
 * 超媒体弹出页面
 * <p>
 * Keeps the pop-up page's web view (a SafeWebView, given as its WebView supertype).
 */
public class NHyperMsg {
    private WebView webView;

    /**
     * Only keeps the reference; this class neither creates nor destroys the view.
     */
    public void setSafeWebView(WebView webView) {
        this.webView = webView;
    }
}
