/*
 * Row holder for a centred hyper-media message whose WebView sits in ll_center_webview.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.view.ViewGroup;
import android.webkit.WebView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.CenterHyperMediaView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 超媒体消息（居中）
 */
public class CenterHyperMediaHolder extends BaseHolder {

    public final ViewGroup ll_center_webview;

    public CenterHyperMediaHolder(CenterHyperMediaView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        ll_center_webview = itemView.llCenterWebview;
    }

    /**
     * Re-attaches an existing WebView instead of building a new one.
     */
    public void addWebView(WebView webView) {
        HyperWebViews.attach(ll_center_webview, webView);
    }

    public WebView setData(NMsg msg) {
        // A new WebView per call, returned so it can later be passed to addWebView.
        WebView webView = HyperWebViews.create(context, msg);
        HyperWebViews.attach(ll_center_webview, webView);
        return webView;
    }
}
