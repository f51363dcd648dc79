package cn.lorrolor.utils;

import android.webkit.JavascriptInterface;

import cn.lorrolor.manager.SDKCoreManager;

/**
 * 超媒体页面的JS接口，注册名 "lorrolor"（ChatActivity 底部超媒体、PopHyperActivity）。
 * Each method hands the page's call to the SDKCoreManager hook of the same name. The method names
 * the server's hypermedia pages call are not known from the SDK; they are taken from those hooks.
 * Calls arrive on a WebView binder thread.
 */
public class HyperJavascript {

    /** Open a link, or "leavemsg" for the leave-message page. */
    @JavascriptInterface
    public void setHyperMsg(String url) {
        // The page's string is passed on unchanged, including null.
        SDKCoreManager.getInstance().setHyperMsg(url);
    }

    /** JSON {"method":"pop"|"leavemsg","params":{"src":...}}. */
    @JavascriptInterface
    public void setHyper4OpenOtherPage(String json) {
        SDKCoreManager.getInstance().setHyper4OpenOtherPage(json);
    }

    /** Send the text as a chat message. */
    @JavascriptInterface
    public void sendHyperText(String content) {
        SDKCoreManager.getInstance().sendHyperText(content);
    }

    @JavascriptInterface
    public void getHyperMediaParams() {
        SDKCoreManager.getInstance().getHyperMediaParams();
    }
}
