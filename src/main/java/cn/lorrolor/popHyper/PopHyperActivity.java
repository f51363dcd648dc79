/*
 * Pop-up Activity that shows a page in a SafeWebView panel sized to two-thirds of the screen
 * height. The intent extra "data" is either an http(s) URL, which is loaded at once, or a JSON
 * string. For JSON, the requestUrl is pulled out on an NtThreadPools thread and posted to mHandler
 * with what 1, which loads it on the main thread. After a page finishes, its title fills the
 * header. Tapping the close icon or the space area finishes with a slide-out animation.
 */
package cn.lorrolor.popHyper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.richtext.NHyperMsg;
import cn.lorrolor.utils.HyperJavascript;

import com.baidu.security.api.webview.SafeWebView;
import com.lorrolor.xnchatui.R;

import org.json.JSONObject;

public class PopHyperActivity extends Activity implements View.OnClickListener {

    private SafeWebView wv_content;
    private TextView tv_wv_title;
    private String hyperurl;

    /**
     * Created with the field initializer, so it is bound to the Activity's main-thread looper;
     * WebView calls must run there, which is why the background result is routed through here.
     * Only what == 1 is handled.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:

                    String url = (String) msg.obj;
                    wv_content.loadUrl(url);
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(true);
        setContentView(R.layout.xn_pop_hyper_layout);
        // The window fills the screen; the content panel takes a fixed share of it and the
        // clickable ll_space view also finishes the Activity.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        initView();
        setData();
    }

    private void initView() {

        wv_content = findViewById(R.id.wv_content);
        tv_wv_title = findViewById(R.id.tv_wv_title);
        RelativeLayout rl_pop_hyper =  findViewById(R.id.rl_pop_hyper);
        ImageView iv_wv_close = findViewById(R.id.iv_wv_close);
        iv_wv_close.setOnClickListener(this);


        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;

        ViewGroup.LayoutParams  layoutParams = rl_pop_hyper.getLayoutParams();
        // The height is only overridden when the panel sits in a LinearLayout; for example, a
        // screen 1920 px high gives 1920 * 2 / 3 = 1280 px.
        if (layoutParams instanceof LinearLayout.LayoutParams) {

            int heightNew = height * 2/3;
            layoutParams.height = heightNew;
            rl_pop_hyper.setLayoutParams(layoutParams);
        }

        LinearLayout   ll_space =  findViewById(R.id.ll_space);
        ll_space.setOnClickListener(this);
    }

    private void setData () {

        hyperurl = getIntent().getStringExtra("data");





        // With a missing or empty extra, nothing is configured or loaded and the panel stays
        // blank.
        if (!TextUtils.isEmpty(hyperurl)) {

            NHyperMsg hyperMsg = new NHyperMsg();
            hyperMsg.setSafeWebView(wv_content);

            WebSettings settings = wv_content.getSettings();
            settings.setJavaScriptEnabled(true);

            settings.setSupportZoom(false);


            settings.setDefaultTextEncodingName("UTF-8"); //输入框，输入中文，也能显示。

            if (Build.VERSION.SDK_INT >= 21) {
                // Lets an HTTPS page load some HTTP subresources; setMixedContentMode only exists
                // from API 21.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // 背景透明
            wv_content.setBackgroundColor(Color.parseColor("#00000000"));

            settings.setDomStorageEnabled(true);
            // 滚动条显示样式
            wv_content.setHorizontalScrollBarEnabled(false);
            wv_content.setVerticalScrollBarEnabled(false);
            //js调用java里面的方法
            wv_content.addJavascriptInterface(new HyperJavascript(), "lorrolor");


            //禁止 webView 获取焦点，
            wv_content.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            settings.setBlockNetworkImage(false); // 加载网络图片 开启(false)关闭(true)

            wv_content.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String title = view.getTitle();

                    // An empty title leaves the header text from the layout in place.
                    if (!TextUtils.isEmpty(title)) {
                        tv_wv_title.setText(title);

                    }
                }
            });

            // Only the scheme prefix is checked; any other string, such as JSON, takes the
            // background path.
            if (hyperurl.startsWith("http:") || hyperurl.startsWith("https:")) {
                wv_content.loadUrl(hyperurl);
            }else {
                NtThreadPools.getInstance().getThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Overwrites the hyperurl field from the worker thread. If the extracted
                        // value is not an http(s) URL, no message is sent and nothing loads.
                        hyperurl = createUrl();
                        if (hyperurl.startsWith("http:") || hyperurl.startsWith("https:")) {
                            Message message = mHandler.obtainMessage();
                            message.what = 1;
                            message.obj = hyperurl;
                            mHandler.sendMessage(message);
                        }
                    }
                });
            }
        }
    }

    private  String createUrl() {

        String  data = hyperurl;
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optString yields "" when requestUrl is missing, which fails the URL check; if
            // parsing throws, data keeps the raw string.
            data = jsonObject.optString("requestUrl");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the push_bottom_out exit animation replaces the
        // default transition.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void onClick(View v) {

        // Both the close icon and the space area just finish the Activity.
        if (v.getId() == R.id.iv_wv_close) {
            finish();
        } else if (v.getId() == R.id.ll_space) {
            finish();
        }
    }
}
