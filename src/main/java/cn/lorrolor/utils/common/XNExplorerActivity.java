/*
 * Shows a web page inside the app: onCreate wires the back button, title, progress bar and web
 * view, then loads the address from the "urlintextmsg" extra, finishing at once when it is empty.
 * Only http and https pages load in place; other schemes and every download go to the system
 * through an ACTION_VIEW intent. Back walks the page history before closing the screen, and
 * onDestroy stops and destroys the web view.
 */
package cn.lorrolor.utils.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.security.api.webview.SafeWebView;
import com.lorrolor.xnchatui.R;

/**
 * 内置浏览器：打开消息里的链接和网页留言页面
 * <p>
 * extra "urlintextmsg"：要打开的地址（没有协议时按 http 打开）
 */
public class XNExplorerActivity extends Activity {

    private SafeWebView wv_explorer;
    private ProgressBar pb_explorer;
    private TextView tv_explorer_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_explorer);
        tv_explorer_title = (TextView) findViewById(R.id.tv_explorer_title);
        pb_explorer = (ProgressBar) findViewById(R.id.pb_explorer);
        wv_explorer = (SafeWebView) findViewById(R.id.wv_explorer);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // JavaScript and DOM storage stay on for ordinary pages, file access is off, and wide
        // viewport with overview mode fits wide pages to the screen width.
        WebSettings settings = wv_explorer.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        wv_explorer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load http and https itself; returning true
                // means the URL was consumed here.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                // tel:、mailto: 等交给系统处理
                openOutside(url);
                return true;
            }
        });
        wv_explorer.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pb_explorer.setProgress(newProgress);
                // The bar stays visible while a page loads and hides once progress reaches 100.
                pb_explorer.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tv_explorer_title.setText(title);
            }
        });
        wv_explorer.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in the web view; the file's URL goes to whichever app
                // can open it, if any.
                openOutside(url);
            }
        });

        String url = getIntent().getStringExtra("urlintextmsg");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        wv_explorer.loadUrl(url);
    }

    private void openOutside(String url) {
        try {
            // When no app can open the URL, the exception is caught and only logged, so the
            // current page stays shown.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // History inside the web view is walked first; only at its first page does back close the
        // activity.
        if (wv_explorer != null && wv_explorer.canGoBack()) {
            wv_explorer.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (wv_explorer != null) {
            // The web view is stopped and destroyed before super.onDestroy, so its loading and
            // rendering end together with the screen.
            wv_explorer.stopLoading();
            wv_explorer.destroy();
        }
        super.onDestroy();
    }
}
