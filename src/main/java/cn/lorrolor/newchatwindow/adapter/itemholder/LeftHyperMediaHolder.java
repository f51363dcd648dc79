/*
 * Shows an agent hyper-media message by putting a WebView into the row's llWebview container.
 * setData builds the WebView with HyperWebViews.create, attaches it and returns it to the caller.
 * addWebView attaches one that was already built, so a cached WebView can be reused instead of
 * created again. Neither method sets the timestamp.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.webkit.WebView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftHyperMediaView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 客服超媒体消息（左侧）
 */
public class LeftHyperMediaHolder extends BaseHolder {

    private final LeftHyperMediaView view;

    public LeftHyperMediaHolder(LeftHyperMediaView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    /** 放入已建好的 WebView */
    public void addWebView(WebView webView) {
        HyperWebViews.attach(view.llWebview, webView);
    }

    /** 为消息建 WebView、放入本行并返回（由适配器按消息缓存） */
    public WebView setData(NMsg msg) {
        showKefuHead(view.ivHead, msg);
        showKefuName(view.tvName, msg);
        // context comes from BaseHolder. A new WebView is created on every setData call, so the
        // caller must keep the returned view to reuse it through addWebView.
        WebView webView = HyperWebViews.create(context, msg);
        HyperWebViews.attach(view.llWebview, webView);
        return webView;
    }
}
