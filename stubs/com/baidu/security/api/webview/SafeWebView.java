/*
 * Stand-in for com.baidu.security.api.webview.SafeWebView, a WebView subclass of a security
 * library that no package registry serves. Written from its users in cn.lorrolor (ChatActivity,
 * PopHyperActivity and their layouts); it behaves as a plain WebView.
 */
package com.baidu.security.api.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SafeWebView extends WebView {
    public SafeWebView(Context context) {
        super(context);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
