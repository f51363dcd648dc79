/*
 * Runs the chat window: it builds the message list, the agent header panel, the input area and an
 * optional bottom web strip, and then shows whatever the presenter and the SDK push into it.
 * Startup runs in onCreate, then initView, then initData, where clientType picks the SDK path
 * (goods and template ids from the intent) or the app path (a "waiter" bundle). After that, state
 * flows in through the vOnNotify* callbacks and through onNext events from ObserverTools. The
 * window also reacts to network changes and to its own lifecycle callbacks, which mark
 * chatWindowOpen on the conversation manager. Shared state lives in the GlobalUtilFactory global
 * util and in the NSDKMsgUtils conversation manager, both read and written throughout.
 */
package cn.lorrolor.newchatwindow;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.Cockroach.Cockroach;
import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.api.inf.outer.OnCustomButtonListener;
import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatoperator.ChatOperator;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.chatuicore.NotifyCloseChatActivity;
import cn.lorrolor.chatvideo.ChatVideoActivity;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.msgutil.MsgUtils;
import cn.lorrolor.emoji.XNEmotion;
import cn.lorrolor.leavemsg.LeaveMsgActivity;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.newchatwindow.adapter.ChatRecyclerAdapter;
import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.bubble.BubbleTool;
import cn.lorrolor.newchatwindow.adapter.itemholder.LeftTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemholder.RightTextHolder;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;
import cn.lorrolor.newchatwindow.adapter.itemview.RightTextView;
import cn.lorrolor.newchatwindow.mvp.ChatBuilder;
import cn.lorrolor.newchatwindow.mvp.ChatPresenter;
import cn.lorrolor.picture.ShowPictureActivity;
import cn.lorrolor.uiview.CustomInsetsFrameLayout;
import cn.lorrolor.uiview.recyclerview.ImplOnPullShowViewListener;
import cn.lorrolor.uiview.recyclerview.XNLinearLayoutManager;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.HyperJavascript;
import cn.lorrolor.utils.MD5Util;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.XNExplorerActivity;
import cn.lorrolor.utils.common.XNGeneralDialog;
import cn.lorrolor.utils.common.XNThemeManager;
import cn.lorrolor.utils.common.XNUIUtils;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.utils.imageutil.ImageShow;
import cn.lorrolor.valuation.ValuationActivity;
import cn.lorrolor.videochat.VideoChatProxy;

import com.baidu.security.api.webview.SafeWebView;
import com.lorrolor.xnchatui.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the view side of ChatPresenter and listens to several sources: network changes
 * from NBaseActivity, clicks, the header animators, observer events, insets changes,
 * pull-to-refresh, edit clicks and a close request from NSDKMsgUtils.
 */
public class ChatActivity extends NBaseActivity implements NBaseActivity.OnNetWorkListener, View.OnClickListener, Animator.AnimatorListener,
        ValueAnimator.AnimatorUpdateListener, ObserverTools.OnObserverToolListener, CustomInsetsFrameLayout.ViewChangeListener, XNPullRecyclerView.OnPullListener, ChatOperator.OnEditClickListener, NotifyCloseChatActivity {

    /**
     * Distance from the list end within which a new message scrolls the list down on its own.
     * Farther up, the "new message" hint is shown instead.
     */
    private static final int NEW_MSG_HINT_COUNT = 8;
    /**
     * This one value serves three purposes: the pooled view limit for view type 0, the page size
     * for each history pull, and the number of newest hypertext (type 15) messages kept before
     * older ones are marked outdated.
     */
    private static final int HYPERCOUNT = 20;
    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_USER_NAME = "KEY_USER_NAME";
    public static final String KEY_GOODIDS_ID = "KEY_GOODIDS";
    public static final String KEY_TEMPLETE_ID = "KEY_TEMPLETE_ID";
    public static final String KEY_GLOBALUTIL = "KEY_GLOBALUTIL";

    /**
     * Makes vOnNotifyFreshHistoryMsg insert its "historytip" system message only once per window.
     */
    private boolean firstLoadHisMsg = true;
    /**
     * Counts history pulls: it starts at 1 and grows by one after each onRefresh. It is passed to
     * showChatContent, which only logs it.
     */
    private int showMsgNumCount = 1;
    /**
     * Adapter item count just before a history pull. showChatContent subtracts it from the new
     * count to find how many rows were prepended.
     */
    private int lastDisplayNum = 0;
    /**
     * Number of rows between the last and first visible positions at the moment of a pull. It
     * offsets the scroll target after new rows are prepended.
     */
    private int lastDisplayNumDiff;
    private String kf_name = "";
    /**
     * Visitor chat status, taken from the "waiter" bundle or vOnNotifyVistorStatus. It goes to
     * setNameView and into the close-window JSON.
     */
    int chatstatus = 1;
    private boolean isShowtKeFuInfo, isMoreTalk;
    private boolean isShowLoadingAnim;

    /**
     * Collects every animator the window creates so that onDestroy can cancel them all. Being a
     * set, the same animator added twice is held once.
     */
    private Set<ValueAnimator> animationList = new HashSet<>();

    private BubbleTool bubbleTool;

    private ObjectAnimator loadingAimator;
    private ObjectAnimator animatorAS;
    private ObjectAnimator animatorAH;
    private ValueAnimator animatorTYS;
    private ValueAnimator animatorTYH;
    private ObjectAnimator animatorAS2;
    private ObjectAnimator animatorAH2;
    private ObjectAnimator animatorAS3;
    private ObjectAnimator animatorAH3;


    /**
     * True when history must be fetched by pulling rather than loaded automatically. It is set
     * once in loadHistoryMsg, and onRefresh uses it on the first pull.
     */
    private boolean isManualLoading;

    private ImplOnPullShowViewListener mOnPullShowViewListener;

    /**
     * Set to false by onERROR and read by updateNetStatus before it restarts the loading cover.
     */
    private boolean hasConnected = true;
    private XNPullRecyclerView mXNPullRecyclerView;
    private ChatRecyclerAdapter mAdapter;

    private RightTextView right_bubble;
    private LeftTextView left_bubble;

    private String confirm, cancel;

    private ChatOperator chatOperator;

    private MsgTools maptool = null;

    private ImageView msg_loading;
    private TextView msg_refresh_top_hint;
    private RelativeLayout nt_chat_kef_detail;
    private ImageView nt_iv_newchatwindow_kficon_detail;
    private TextView nt_tv_newchatwindow_kfname_detail;
    private ImageView nt_iv_newchatwindow_kfsex_detail;
    private TextView nt_tv_newchatwindow_kfsign_detail;
    private ImageView nt_iv_chat_keyback, nt_iv_newchatwindow_kficon;
    private LinearLayout nt_tv_newchatwindow_empty;
    private RelativeLayout nt_rl_newchatwindow_nettip;
    private TextView nt_tv_chat_close;
    private TextView nt_tv_corporation_name_big;
    private TextView nt_tv_corporation_name_small;
    private ImageButton custom_button;
    private TextView nt_tv_chat_new_msg_hint;
    /**
     * Last agent status handled by vOnNotifyKefuStatus. It starts at 0, so a first report of
     * status 0 matches it and sends no offline tip.
     */
    private int preStatus;

    public ChatBuilder builder;
    private ChatPresenter mPresenter;
    /**
     * Set to 1 while the network is down and -1 otherwise. A connected report recovers the window
     * only when this is 1, which stops repeated WIFI or MOBILE callbacks from refetching config.
     */
    private int netFlag = -1;
    private LinearLayout nt_background_loaderro;
    private LinearLayout nt_background_loading;
    private TextView nt_tv_chat_video_hint;
    /**
     * Time in milliseconds of the last accepted header toggle in showtKeFuInfo.
     */
    private long kfInfoTime;

    private AnimationDrawable mLoadingConfigAnim;

    private ImageView nt_anim_loading_config;

    /**
     * Lets only the first history pull in onRefresh use showHistoryMsg. Every later pull reads
     * through showHistoryMsgForDb.
     */
    private boolean isFirstRefresh = true;
    /**
     * Dialog callback for the close button. Confirming hides the input panel first, then lets the
     * presenter end the conversation and close the window.
     */
    private XNGeneralDialog.OnCustomDialogListener closeThisConversation = new XNGeneralDialog.OnCustomDialogListener() {

        @Override

        public void back(String tag) {

        }

        @Override
        public void confirm(String tag) {
            chatOperator.hide();
            mPresenter.finishConversationAndCloseWindow();
        }
    };
    private RelativeLayout rl_transfer;
    private TextView tv_transfer_msg;
    private TextView tv_transfer_time;
    private TextView tv_transfer_cancel;

    private GlobalUtil globalUtil;
    /**
     * Seconds elapsed in the transfer countdown. vOnShowTransferTip resets it to 0 and its timer
     * thread increments it.
     */
    int count;
    /**
     * Dialog callback for giving up the queue. Confirming leaves the video channel before the
     * presenter closes the window.
     */
    private XNGeneralDialog.OnCustomDialogListener queueDialogListener = new XNGeneralDialog.OnCustomDialogListener() {

        @Override

        public void back(String tag) {

        }

        @Override
        public void confirm(String tag) {
            VideoChatProxy.getInstance().levelChannel();
            mPresenter.closeWindow();
        }
    };
    /**
     * Running count of hypertext messages during one pass in vOnNotifyFreshListview. It is reset
     * to 0 after each pass and in onDestroy.
     */
    private int hypernum = 0;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_newchatwindow;
    }

    /**
     * Views are bound and the loading cover starts before the appStatus check, so both startup
     * paths show the cover.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initStatusBarHeight();
        setRootColor();
        setNavigationBarShow();
        NLogger.t("重启应用").i("onCreate");

        // Everything in the presenter, builder and global util is set up only when appStatus is 1.
        // Otherwise those fields stay null, and reStartChatAct starts the SDK again from what it
        // saved and reopens the chat.
        if (GlobalUtilFactory.appStatus == 1) {
            setOnNetWorkListener(this);
            globalUtil = GlobalUtilFactory.getGlobalUtil();
            mPresenter = new ChatPresenter(this);
            globalUtil.converId = "";
            builder = new ChatBuilder();
            initData(savedInstanceState);
            mPresenter.onCreatView();
        } else {
            reStartChatAct();
        }
    }

    /**
     * Reads the SITE_ID, USER_NAME, TEMPLETE_ID and GOODS_ID values from the "sdkParamData" config
     * and the user id from NSDKMsgUtils, then initializes the SDK with the site id. Both callbacks
     * hop to the UI thread. Success starts a fresh chat with the saved goods and template ids and
     * finishes this instance; failure only finishes and logs the error code.
     */
    private void reStartChatAct() {
        // In a new process nothing has set the context yet that the saved config is read with.
        GlobalUtilFactory.appContext = getApplicationContext();
        // Each read defaults to the empty string when nothing was saved under that key.
        final String siteID = (String) NSDKMsgUtils.getInstance().getConfig("SITE_ID", "", "sdkParamData");
        final String userID = NSDKMsgUtils.getInstance().getUserId();
        final String userName = (String) NSDKMsgUtils.getInstance().getConfig("USER_NAME", "", "sdkParamData");
        final String templeteId = (String) NSDKMsgUtils.getInstance().getConfig("TEMPLETE_ID", "", "sdkParamData");
        final String goodsId = (String) NSDKMsgUtils.getInstance().getConfig("GOODS_ID", "", "sdkParamData");
        NLogger.t("重启应用").i("userId :%s userName :%s siteID: %s templeteId: %s goodsId %s",
                userID, userName, siteID, templeteId, goodsId);
        XNSDKUICore.getInstance().initSDK(getApplicationContext(), siteID, new LorrolorCoreCallback() {
            @Override
            public void successed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NLogger.t("重启应用").i("重启应用成功");
                        // The new chat is started before finish(), so this activity closes only
                        // after the replacement has been requested.
                        XNSDKUICore.getInstance().startChat(ChatActivity.this, goodsId, templeteId);
                        finish();
                    }
                });
            }

            @Override
            public void failed(final int errorcode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                        NLogger.t("重启应用").i("初始化失败" + errorcode);
                    }
                });
            }
        });

    }

    /**
     * Binds every view and wires its click handlers. It also starts the config loading animation
     * and sets up the recycler view. Transfer views are bound only for clientType 1, and a saved
     * bottom snap page is restored if one exists.
     */
    private void initView() {
        CustomInsetsFrameLayout nt_base_layout = (CustomInsetsFrameLayout) $(R.id.nt_base_layout);
        nt_base_layout.setViewChaneListener(this);
        left_bubble = (LeftTextView) $(R.id.left_bubble);
        right_bubble = (RightTextView) $(R.id.right_bubble);
        // The same MsgTools is handed to both bubble holders, so the left and right bubbles share
        // one tool.
        maptool = new MsgTools(context);
        new LeftTextHolder(left_bubble, maptool);
        new RightTextHolder(right_bubble, maptool);
        RelativeLayout all_bubble = (RelativeLayout) $(R.id.all_bubble);
        bubbleTool = new BubbleTool();
        bubbleTool.setContent(context, all_bubble);

        nt_rl_newchatwindow_nettip = (RelativeLayout) $(R.id.nt_rl_newchatwindow_nettip);
        msg_loading = (ImageView) $(R.id.msg_loading);
        nt_iv_newchatwindow_kficon = (ImageView) $(R.id.nt_iv_newchatwindow_kficon);
        nt_iv_newchatwindow_kficon.setOnClickListener(this);
        nt_tv_chat_close = (TextView) $(R.id.nt_tv_chat_close);
        custom_button = (ImageButton) $(R.id.custom_button);
        nt_tv_chat_new_msg_hint = (TextView) $(R.id.nt_tv_chat_new_msg_hint);
        nt_tv_chat_new_msg_hint.setOnClickListener(this);
        nt_iv_chat_keyback = (ImageView) $(R.id.nt_iv_chat_keyback);
        nt_chat_kef_detail = (RelativeLayout) $(R.id.nt_chat_kef_detail);
        nt_chat_kef_detail.setOnClickListener(this);
        nt_tv_newchatwindow_empty = (LinearLayout) $(R.id.nt_tv_newchatwindow_empty);
        nt_tv_newchatwindow_empty.setOnClickListener(this);
        nt_iv_newchatwindow_kficon_detail = (ImageView) $(R.id.nt_iv_newchatwindow_kficon_detail);
        nt_tv_newchatwindow_kfname_detail = (TextView) $(R.id.nt_tv_newchatwindow_kfname_detail);
        nt_iv_newchatwindow_kfsex_detail = (ImageView) $(R.id.nt_iv_newchatwindow_kfsex_detail);
        nt_tv_newchatwindow_kfsign_detail = (TextView) $(R.id.nt_tv_newchatwindow_kfsign_detail);
        nt_iv_newchatwindow_kficon_detail.setOnClickListener(this);
        nt_tv_corporation_name_big = (TextView) $(R.id.nt_tv_corporation_name_big);
        nt_tv_corporation_name_small = (TextView) $(R.id.nt_tv_corporation_name_small);
        msg_refresh_top_hint = (TextView) $(R.id.msg_refresh_top_hint);
        chatOperator = (ChatOperator) $(R.id.nt_chat_operator);
        View chat_area = $(R.id.chat_area);
        chatOperator.init(this, chat_area);
        chatOperator.setOnEditClickListener(this);
        nt_background_loaderro = (LinearLayout) $(R.id.nt_background_loaderro);
        nt_background_loading = (LinearLayout) $(R.id.nt_background_loading);
        TextView nt_tv_config_reload = (TextView) $(R.id.nt_tv_config_reload);

        nt_tv_config_reload.setOnClickListener(this);
        nt_tv_chat_video_hint = (TextView) $(R.id.nt_tv_chat_video_hint);
        nt_background_loading.setVisibility(View.VISIBLE);
        nt_background_loaderro.setVisibility(View.GONE);
        nt_anim_loading_config = (ImageView) $(R.id.nt_anim_loading_config);
        // Swallow touches while the loading cover is shown
        nt_background_loading.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        loadingConfigAnimStart();
        mXNPullRecyclerView = (XNPullRecyclerView) $(R.id.pull_recyclerview);

        // A private view pool keeps up to HYPERCOUNT (20) recycled views of type 0 instead of the
        // default limit.
        RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        pool.setMaxRecycledViews(0, HYPERCOUNT);
        mXNPullRecyclerView.getRecyclerView().setRecycledViewPool(pool);
        mXNPullRecyclerView.setLayoutManager(new XNLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // rl_transfer and the other tv_transfer_* views are bound only here. vOnShowTransferTip
        // uses them only when clientType is 1, so the two checks must stay in step.
        if (GlobalUtilFactory.getGlobalUtil() != null && GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            rl_transfer = (RelativeLayout) $(R.id.rl_transfer);
            tv_transfer_msg = (TextView) $(R.id.tv_transfer_msg);
            tv_transfer_time = (TextView) $(R.id.tv_transfer_time);
            tv_transfer_cancel = (TextView) $(R.id.tv_transfer_cancel);
        }
        nt_tv_chat_close.setOnClickListener(this);
        nt_iv_chat_keyback.setOnClickListener(this);
        nt_tv_chat_video_hint.setOnClickListener(this);
        // The web strip must be bound before the snap restore below calls setWebView on it.
        wv_bottom = (SafeWebView) $(R.id.wv_bottom);
        setPlantView();
        setCustomButton();
        // initWV_botom saves snapUrl and snapHtml when called with type 10. Calling it again with
        // the saved values redraws the bottom strip after the window is recreated.
        if (GlobalUtilFactory.getGlobalUtil() != null && !TextUtils.isEmpty(GlobalUtilFactory.getGlobalUtil().snapHtml)) {
            initWV_botom(GlobalUtilFactory.getGlobalUtil().snapUrl, GlobalUtilFactory.getGlobalUtil().snapHtml, 10);
        }
    }


    private SafeWebView wv_bottom;

    /**
     * Shows or hides the bottom web strip without reloading it.
     */
    public void isShowSnap(boolean isShow) {
        if (isShow) {
            wv_bottom.setVisibility(View.VISIBLE);
        } else {
            wv_bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the bottom strip only when url is non-empty; an empty url leaves the strip and the
     * saved values unchanged. Type 10 also stores the pair in the global util so that initView can
     * restore it later.
     */
    public void initWV_botom(String url, String html, int localMsgtype) {
        if (!TextUtils.isEmpty(url)) {
            setWebView(url, html);
            if (localMsgtype == 10) {
                GlobalUtilFactory.getGlobalUtil().snapUrl = url;
                GlobalUtilFactory.getGlobalUtil().snapHtml = html;
            }

        }
    }

    /**
     * Configures the bottom WebView for JavaScript, DOM storage, a transparent background and no
     * scrollbars. It registers the HyperJavascript bridge as "lorrolor" and then loads the given
     * HTML with the URL as its base.
     */
    private void setWebView(String url, String html) {
        final SafeWebView mWebView = this.wv_bottom;
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            WebSettings settings = mWebView.getSettings();
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Eight zero hex digits give fully transparent black, so the strip shows the layout behind
        // it.
        mWebView.setBackgroundColor(Color.parseColor("#00000000"));
        webSettings.setDomStorageEnabled(true);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        // Pages reach the bridge as window.lorrolor. shouldOverrideUrlLoading below takes it away
        // again on navigation.
        mWebView.addJavascriptInterface(new HyperJavascript(), "lorrolor");
        mWebView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        webSettings.setBlockNetworkImage(false);
        // Once a page finishes, automatic image loading is switched on if it was off.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!webSettings.getLoadsImagesAutomatically()) {
                    webSettings.setLoadsImagesAutomatically(true);
                }
                super.onPageFinished(view, url);
            }

            // Every navigation after the first page removes the lorrolor interface before loading.
            // Only the content loaded first can reach it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.removeJavascriptInterface("lorrolor");
                view.loadUrl(url);

                return true;

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String packageName = view.getContext().getPackageName();
                PackageManager pm = view.getContext().getPackageManager();
                ApplicationInfo appinfo = null;
                try {
                    appinfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    if ((appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        handler.cancel();
                    } else {
                        super.onReceivedSslError(view, handler, error);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    super.onReceivedSslError(view, handler, error);
                }
            }

            @Override

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Removes the two interfaces named "accessibility" and "accessibilityTraversal" at
                // the start of every page load.
                mWebView.removeJavascriptInterface("accessibility");
                mWebView.removeJavascriptInterface("accessibilityTraversal");
            }
        });
        try {
            // The base URL is the form-encoded url rather than the raw one. The exception cannot
            // occur for "UTF-8", which every Java platform supports.
            mWebView.loadDataWithBaseURL(URLEncoder.encode(url, "UTF-8"), html, "text/html", "utf-8", null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sizes the status_bar and status_head spacers to the system status bar height, so content
     * drawn under the translucent bars is pushed below them.
     */
    private void initStatusBarHeight() {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A resource id of 0 means the platform has no such dimension, and then the spacers keep
        // their layout height. The API level must also be above 18.
        if (resourceId > 0 && Build.VERSION.SDK_INT > 18) {
            int result = context.getResources().getDimensionPixelSize(resourceId);
            View status_bar = $(R.id.status_bar);
            View status_head = $(R.id.status_head);
            status_bar.getLayoutParams().height = result;
            status_head.getLayoutParams().height = result;
        }
    }

    /**
     * Hides the input area while the config loads and starts the frame animation on the loading
     * image.
     */
    private void loadingConfigAnimStart() {
        chatOperator.setVisibility(View.GONE);
        mLoadingConfigAnim = createLoadingConfigAnim();
        nt_anim_loading_config.setBackground(mLoadingConfigAnim);
        mLoadingConfigAnim.start();
    }

    /**
     * Shows the input area only on success and stops the frame animation. createLoadingConfigAnim
     * hands back the drawable that is already running, so stop acts on it.
     */
    private void loadingConfigAnimStop(boolean loadConfigSuccess) {
        chatOperator.setVisibility(loadConfigSuccess ? View.VISIBLE : View.GONE);
        mLoadingConfigAnim = createLoadingConfigAnim();
        nt_anim_loading_config.setBackground(mLoadingConfigAnim);
        mLoadingConfigAnim.stop();
    }

    /**
     * Builds the looping config animation once and returns the cached one on later calls.
     */
    private AnimationDrawable createLoadingConfigAnim() {
        AnimationDrawable loadingConfigAnim;
        if (mLoadingConfigAnim != null) {
            loadingConfigAnim = mLoadingConfigAnim;
        } else {
            loadingConfigAnim = new AnimationDrawable();
            int item_duration = 100;
            try {
                // Seven frames at 100 ms each make one 700 ms loop. If a theme drawable is null,
                // requireNonNull throws; the catch keeps the frames added before it and skips the
                // rest.
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_1)), item_duration);
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_2)), item_duration);
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_3)), item_duration);
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_4)), item_duration);
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_5)), item_duration);
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_6)), item_duration);
                loadingConfigAnim.addFrame(Objects.requireNonNull(XNThemeManager.getDrawable(R.drawable.nt_config_loading_7)), item_duration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadingConfigAnim.setOneShot(false);
        }
        return loadingConfigAnim;
    }

    /**
     * Called by the presenter when config loading ends. The null check covers calls that arrive
     * before initView has bound the views.
     */
    public void getConfigResult(boolean isSuccess) {

        if (nt_background_loaderro == null || nt_background_loading == null) {
            return;
        }

        NLogger.t("聊窗设置").i("聊窗设置结果：" + isSuccess);
        // On failure the error panel stays up with its reload button, which reruns reloadAnim and
        // getConfigFromNet. On success only the loading cover goes away.
        if (!isSuccess) {
            nt_background_loaderro.setVisibility(View.VISIBLE);
        }
        nt_background_loading.setVisibility(View.GONE);
        loadingConfigAnimStop(isSuccess);
    }

    public void vOnNotifyRreshButtomHyperMedia(String url, String html) {
        if (null != chatOperator) {
            chatOperator.setNavigationbar(url, html);
        }
    }

    /**
     * Runs only on the appStatus 1 path, after initView. It sets up the adapter, scroll handling,
     * pull-to-refresh and touch handling, then branches on clientType and registers for adapter
     * and avatar events, which onDestroy unregisters.
     */
    protected void initData(Bundle savedInstanceState) {
        kf_name = getResources().getString(R.string.xn_sdk_kefuname);
        mPresenter.setBubbleTool(bubbleTool);
        confirm = getResources().getString(R.string.xn_btn_yes);
        cancel = getResources().getString(R.string.xn_btn_no);

        XNEmotion.getInstance().initEmotionFunction(context);

        mXNPullRecyclerView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a drag closes the input panels and tells voice recognition to stop, the
                // same message onPause and onKeyDown send.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    chatOperator.onOutClick();
                    ObserverTools.getInstance(ObMsgBean.CHAT_VOICE_RECO).setMsg(ObMsgBean.CHAT_VOICE_RECO);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) mXNPullRecyclerView.getRecyclerView().getLayoutManager();

                // Until the first touch (see dispatchTouchEvent) every scroll snaps back to the
                // bottom, so the list stays at the bottom while it fills during startup.
                if (!globalUtil.initListFinish) {
                    pullListBottom();
                }

                String newMsgId = NSDKMsgUtils.getInstance().getConversationManager().newMsgId;

                // The hint clears once the unread message's row is on screen. For example, with
                // the new message at position 40 and the last visible row at 41, the hint hides
                // and the unread marker is reset.
                if (newMsgId != null && manager.findLastVisibleItemPosition() >= mAdapter.getItemPosition(newMsgId)) {
                    nt_tv_chat_new_msg_hint.setVisibility(View.GONE);
                    NSDKMsgUtils.getInstance().getConversationManager().setUnReadNewMsg(null, null);
                }
            }
        });
        mAdapter = new ChatRecyclerAdapter(this);
        mAdapter.setXNPullRecyclerView(mXNPullRecyclerView);
        mAdapter.setLeftBubble(left_bubble);
        mAdapter.setRightBubble(right_bubble);
        mXNPullRecyclerView.setAdapter(mAdapter);
        mAdapter.setBubbleTool(bubbleTool);
        // The adapter was just created, so this is reached only if it starts with data.
        if (mAdapter.getItemCount() != 0) {
            pullListBottom();
        }
        mXNPullRecyclerView.setOnPullListener(this);

        mOnPullShowViewListener = new ImplOnPullShowViewListener(mXNPullRecyclerView);
        mXNPullRecyclerView.setOnPullShowViewListener(mOnPullShowViewListener);
        mXNPullRecyclerView.setOnTouchRecycleListener(new XNPullRecyclerView.OnTouchRecycleListener() {
            @Override
            public void onTouchRecycleDown() {
                chatOperator.onOutClick();
            }
        });
        // clientType 2 is the SDK window, which reads goods and template ids; clientType 1 is the
        // app window, which reads the waiter bundle.
        if (globalUtil.clientType == 2) {
            initSDKData(savedInstanceState);
        } else if (globalUtil.clientType == 1) {
            initAppData();
        }
        // Clears any earlier "evaluate" system message before the new window shows.
        NSDKMsgUtils.getInstance().removeSameMsg("evaluate");
        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).addXNObserver(this, this);
        ObserverTools.getInstance(ObMsgBean.CHAT_AVATAR).addXNObserver(this, this);

    }

    /**
     * Copies the agent's name, id, status, conversation id, icon and source from the "waiter"
     * bundle into fields and the global util. It then asks the presenter for the conversation even
     * when the bundle is missing.
     */
    private void initAppData() {
        if (globalUtil.clientType == 1) {
            Bundle mBundle = getIntent().getBundleExtra("waiter");
            if (mBundle != null) {
                String userName = mBundle.getString("USER_NAME");
                kf_name = userName;
                String userId = mBundle.getString("USER_ID");
                chatstatus = mBundle.getInt("chatstatus");
                String converId = mBundle.getString("converId");
                int usericon = mBundle.getInt("userIcon");
                source = mBundle.getString("source");
                globalUtil.converId = converId;
                globalUtil.toUser = userId;
                globalUtil.vistorIcon = usericon;
                // kf_name is reused here as the display name from the bundle, and the close JSON
                // later sends it back as "username".
                mPresenter.setNameView(chatstatus, userName);
            }
            mPresenter.kfRequestConversation();
        }
    }

    private void setRootColor() {
    }

    public void setPlantView() {
    }

    /**
     * Takes the goods and template ids from the intent, with a null goods id stored as "". A
     * restored state bundle overrides either value when it holds a non-empty string. The ids then
     * go through the ChatBuilder to the presenter.
     */
    private void initSDKData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        goodsId = intent.getStringExtra("GOODS_ID");
        templateId = intent.getStringExtra("templateId");
        if (TextUtils.isEmpty(goodsId)) {
            goodsId = "";
        }
        try {
            NSDKMsgUtils.getInstance().getConversationManager().goodsId = goodsId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        NSDKMsgUtils.getInstance().setOnNotifyCloseChatActivity(this);
        // The saved-state values are applied after goodsId was pushed to the conversation manager
        // above, so only the builder gets the restored goods id.
        if (savedInstanceState != null) {
            String string = savedInstanceState.getString(KEY_GOODIDS_ID);
            if (!TextUtils.isEmpty(string)) {
                goodsId = string;
            }
            String bundleString = savedInstanceState.getString(KEY_TEMPLETE_ID);
            if (!TextUtils.isEmpty(bundleString)) {
                templateId = bundleString;
            }
        }

        NLogger.t("sdk初始化").i("创建会话 templateId = " + templateId + ";  GOODS_ID = " + goodsId);
        builder.setGoodsID(goodsId);
        builder.setTemplateID(templateId);
        mPresenter.setBuilder(builder);
    }

    /**
     * Argument 0 means disconnected; WIFI passes 1 and MOBILE passes 2. For example, a drop
     * followed by WIFI coming back gives 0, which shows the tip and sets netFlag to 1, and then 1,
     * which hides the tip and refetches config once.
     */
    public void updateNetStatus(int isConnected) {
        if (isConnected == 0) {
            netFlag = 1;
            nt_rl_newchatwindow_nettip.setVisibility(View.VISIBLE);
        } else if (1 == netFlag) {
            nt_rl_newchatwindow_nettip.setVisibility(View.GONE);
            // autoconnect 0 triggers a fresh IM login after the network returns.
            if (NSDKMsgUtils.getInstance().getConversationManager().autoconnect == 0) {
                SDKCoreManager.getInstance().autoLoginIM(0);
            }
            if (hasConnected && isConnected != 0) {
                reloadAnim();
            }
            mPresenter.getConfigFromNet();
            netFlag = -1;
        }

    }

    /**
     * Removing the item animator first makes the full rebind happen without change animations.
     */
    public void refreshList() {
        mXNPullRecyclerView.getRecyclerView().setItemAnimator(null);
        mAdapter.notifyDataSetChanged();
    }

    public void closeWindow() {
        closeChatWindow();
    }

    public void goValuation() {
        Intent intent = new Intent(context, ValuationActivity.class);
        intent.putExtra("evatype", 2);
        startActivityForResult(intent, 1000);
    }

    /**
     * Stops voice playback, marks the chat window closed on the conversation manager and finishes
     * the activity. For clientType 1 the current message list is first passed to the presenter's
     * sendCloseMsg.
     */
    public void closeChatWindow() {
        if (mAdapter != null) {
            mAdapter.stopVoice();
        }
        NSDKMsgUtils.getInstance().getConversationManager().chatWindowOpen = false;
        try {
            if (1 == globalUtil.clientType) {
                mPresenter.sendCloseMsg(NSDKMsgUtils.getInstance().getCurrentMsgList());
            }
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the agent name in the header and records it on the conversation manager. "more"
     * switches to the multi-agent label and icon; any other new name replaces kf_name. An empty
     * name falls back to the default label without refreshing the icon.
     */
    public void setKeFuInfo(String nameofkef) {
        if (!TextUtils.isEmpty(nameofkef)) {
            // For "more", isMoreTalk makes setHeadColor show the group icon.
            if ("more".equals(nameofkef)) {
                isMoreTalk = true;
                kf_name = getResources().getString(R.string.xn_chatpage_kfname_more);
                nt_tv_newchatwindow_kfname_detail.setText(kf_name);
            } else
                if (!kf_name.equals(nameofkef)) {
                    isMoreTalk = false;
                    kf_name = nameofkef;
                }
            setHeadColor();
        } else {
            // An empty name resets the label, but isMoreTalk keeps its earlier value.
            kf_name = getResources().getString(R.string.xn_chatpage_kfname);
        }
        nt_tv_newchatwindow_kfname_detail.setText(kf_name);
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            nt_tv_newchatwindow_kfsign_detail.setText(NSDKMsgUtils.getInstance().getConversationManager().waiterSignature);
        }
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        // Storing the shown name lets other parts that read the conversation manager use the same
        // label.
        conversationManager.waitername = kf_name;
    }

    /**
     * Shows the agent avatar from waiterIconUrl. The cache file is picthumbdir plus the MD5 of the
     * URL plus ".jpg", and nt_cust_serv is used while it loads and if it fails.
     */
    private void loadWaiterportrait(ImageView iv) {
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        ImageShow.getInstance(this).DisplayImage(ImageShow.IMAGE_ICON,
                globalUtil.picthumbdir + MD5Util.encode(manager.waiterIconUrl)
                        + ".jpg", manager.waiterIconUrl, iv, null,
                R.drawable.nt_cust_serv, R.drawable.nt_cust_serv, true, null);
    }

    /**
     * Builds the close payload with the keys userid, source, username, converid and chatstatus. A
     * JSONException leaves the keys put before it in the returned object.
     */
    public JSONObject getCloseChatWindowJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("userid", globalUtil.toUser);
            json.put("source", source);
            json.put("username", kf_name);
            json.put("converid", globalUtil.converId);
            json.put("chatstatus", chatstatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Opens or closes the agent detail panel. The fields are flipped first, then the panel height
     * and three fade animations start; their end callbacks finish hiding the panel when closing.
     */
    public void showtKeFuInfo(boolean isshow) {
        long time = System.currentTimeMillis();
        // Ignore repeated toggles within 200 ms
        if (time - kfInfoTime > 200) {
            isShowtKeFuInfo = isshow;
            kfInfoTime = time;
            if (isshow) {
                nt_iv_newchatwindow_kficon.setVisibility(View.GONE);
                nt_chat_kef_detail.setVisibility(View.VISIBLE);
                nt_tv_newchatwindow_empty.setVisibility(View.VISIBLE);
                msg_loading.setVisibility(View.GONE);
            } else {
                nt_iv_newchatwindow_kficon.setVisibility(View.VISIBLE);
            }
            if (isHideExitButton) {
                nt_tv_chat_close.setVisibility(View.GONE);
            } else {
                nt_tv_chat_close.setVisibility(isshow ? View.GONE : View.VISIBLE);
            }
            custom_button.setVisibility(isshow ? View.GONE : View.VISIBLE);
            // The corporation name sits in whichever of the big or small views notifySettingsInfo
            // filled; the big one wins unless it is empty.
            TextView nt_tv_corporation_name = nt_tv_corporation_name_big.getText().toString().isEmpty() ? nt_tv_corporation_name_small : nt_tv_corporation_name_big;
            nt_tv_corporation_name.setVisibility(isshow ? View.VISIBLE : View.GONE);
            // Each getter picks its show or hide animator from isShowtKeFuInfo, so the field must
            // be set before these calls.
            getTranslationYA().start();
            getAlphaA().start();
            getAlphaA2().start();
            getAlphaA3().start();
        }
    }

    /**
     * Spins the small loading icon for up to 46 turns of 700 ms each (45 repeats plus the first),
     * about 32.2 seconds. Passing false cancels it, and a run already in progress is not
     * restarted.
     */
    public void msgLoadingAnimation(boolean isShow) {
        isShowLoadingAnim = isShow;
        if (loadingAimator == null) {
            loadingAimator = ObjectAnimator.ofFloat(msg_loading, "rotation", 0f, 360f);
            loadingAimator.setInterpolator(new LinearInterpolator());
            loadingAimator.setRepeatMode(ValueAnimator.RESTART);
            // The repeat count caps how long the spinner runs if no stop event arrives.
            loadingAimator.setRepeatCount(45);
            loadingAimator.setDuration(700);
            animationList.add(loadingAimator);
            loadingAimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    msg_loading.setVisibility(View.GONE);
                    // ValueAnimator calls onAnimationEnd after a cancel too. Only an expiry while
                    // the spinner is still wanted, with isShowLoadingAnim true, calls
                    // changeMsgStatus; a cancel from msgLoadingAnimation(false) has already
                    // cleared the flag.
                    if (isShowLoadingAnim) {
                        NSDKMsgUtils.getInstance().changeMsgStatus();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // The animator is built on the first call and reused afterwards, with both start and stop
        // going to the same instance.
        if (isShow && !loadingAimator.isRunning()) {
            loadingAimator.start();
        } else if (!isShow) {
            loadingAimator.cancel();
        }
    }

    /**
     * Fade for the dimmed area behind the panel: in when showing, out when hiding. Only the
     * fade-out reports to this activity's onAnimationEnd.
     */
    private ObjectAnimator getAlphaA() {
        if (null == animatorAS) {
            animatorAS = ObjectAnimator.ofFloat(nt_tv_newchatwindow_empty, "alpha", 0f, 1f).setDuration(200);
            animationList.add(animatorAS);
        }
        if (null == animatorAH) {
            animatorAH = ObjectAnimator.ofFloat(nt_tv_newchatwindow_empty, "alpha", 1f, 0f).setDuration(200);
            animatorAH.addListener(this);
            animationList.add(animatorAH);
        }
        return isShowtKeFuInfo ? animatorAS : animatorAH;
    }

    private ObjectAnimator getAlphaA2() {
        if (null == animatorAS2) {
            animatorAS2 = ObjectAnimator.ofFloat(nt_chat_kef_detail, "alpha", 0f, 1f).setDuration(200);
            animationList.add(animatorAS2);
        }
        if (null == animatorAH2) {
            animatorAH2 = ObjectAnimator.ofFloat(nt_chat_kef_detail, "alpha", 1f, 0f).setDuration(200);
            animatorAH2.addListener(this);
            animationList.add(animatorAH2);
        }
        return isShowtKeFuInfo ? animatorAS2 : animatorAH2;
    }

    private ObjectAnimator getAlphaA3() {
        if (null == animatorAS3) {
            animatorAS3 = ObjectAnimator.ofFloat(nt_iv_newchatwindow_kficon, "alpha", 0f, 1f).setDuration(200);
            animationList.add(animatorAS3);
        }
        if (null == animatorAH3) {
            animatorAH3 = ObjectAnimator.ofFloat(nt_iv_newchatwindow_kficon, "alpha", 1f, 0f).setDuration(200);
            animatorAH3.addListener(this);
            animationList.add(animatorAH3);
        }
        // This pair is reversed compared with the other two: the small avatar fades out when the
        // panel opens and back in when it closes.
        return isShowtKeFuInfo ? animatorAH3 : animatorAS3;
    }

    /**
     * Grows or shrinks the panel height between 0 and its height through onAnimationUpdate. The
     * height is read only when the animators are first built, so later size changes of the panel
     * are not picked up.
     */
    private ValueAnimator getTranslationYA() {
        if (null == animatorTYS) {
            animatorTYS = ValueAnimator.ofInt(0, nt_chat_kef_detail.getHeight());
            animatorTYS.setDuration(200);
            animatorTYS.addUpdateListener(this);
            animationList.add(animatorTYS);
        }
        if (null == animatorTYH) {
            animatorTYH = ValueAnimator.ofInt(nt_chat_kef_detail.getHeight(), 0);
            animatorTYH.setDuration(200);
            animatorTYH.addUpdateListener(this);
            animatorTYH.addListener(this);
            animationList.add(animatorTYH);
        }
        return isShowtKeFuInfo ? animatorTYS : animatorTYH;
    }

    /**
     * Dispatches clicks for close, back, avatar, reload, the backdrop, the detail avatar, the
     * new-message hint and the video hint. The close dialog's confirm ends the conversation, and
     * the external close-button listener is notified as soon as the dialog is shown.
     */
    @Override
    public void onClick(View v) {

        int vid = v.getId();
        if (vid == R.id.nt_tv_chat_close) {
            String closewin = getResources().getString(R.string.xn_sdk_closeconver);
            String confirm = getResources().getString(R.string.xn_confirm);
            String cancel = getResources().getString(R.string.xn_cancel);
            XNGeneralDialog xnDialog = new XNGeneralDialog(context, R.style.XNDialog);
            xnDialog.builder(xnDialog, closewin, confirm, cancel, closeThisConversation).show();
            if (NSDKMsgUtils.getInstance()._closeBtnClickListener != null) {
                NSDKMsgUtils.getInstance()._closeBtnClickListener.OnCloseBtnClick();
            }
        } else if (vid == R.id.iv_chat_keyback) {
            backFunction();

        } else if (vid == R.id.nt_iv_newchatwindow_kficon) {
            showtKeFuInfo(true);
        } else if (vid == R.id.nt_iv_chat_keyback) {
            // Back first closes an open detail panel; only a second press runs the normal back
            // logic.
            if (nt_chat_kef_detail.isShown()) {
                showtKeFuInfo(false);
            } else {
                backFunction();
            }

        } else if (vid == R.id.nt_tv_config_reload) {
            // Reload shows the loading cover again before asking the presenter for config, and
            // getConfigResult removes the cover again.
            reloadAnim();
            mPresenter.getConfigFromNet();

        } else if (vid == R.id.nt_tv_newchatwindow_empty) {
            showtKeFuInfo(false);

        } else if (vid == R.id.nt_iv_newchatwindow_kficon_detail) {
            String userIcon = NSDKMsgUtils.getInstance().getConversationManager().waiterIconUrl;
            if (!TextUtils.isEmpty(userIcon)) {
                Intent intent = new Intent(context, ShowPictureActivity.class);
                intent.putExtra("pictureextension", "png");
                intent.putExtra("picName", MD5Util.encode(userIcon));
                intent.putExtra("picturesource", userIcon);
                intent.putExtra("picturelocal", globalUtil.picthumbdir + MD5Util.encode(userIcon) + ".png");
                context.startActivity(intent);
            }
        } else if (vid == R.id.nt_tv_chat_new_msg_hint) {
            // Jumps to the first unread message recorded by vOnNotifyFreshOneItem rather than to
            // the list end.
            nt_tv_chat_new_msg_hint.setVisibility(View.GONE);
            pullListBottom(NSDKMsgUtils.getInstance().getConversationManager().newMsgId);
        } else if (vid == R.id.nt_tv_chat_video_hint) {
            ChatVideoActivity.startActivity(this);
        }
    }


    /**
     * Shows the loading cover again, hides the error panel and restarts the frame animation.
     */
    private void reloadAnim() {
        nt_background_loading.setVisibility(View.VISIBLE);
        nt_background_loaderro.setVisibility(View.GONE);
        loadingConfigAnimStart();
    }

    @Override
    public void onWIFI() {
        updateNetStatus(1);
        globalUtil.netStatus = 1;
    }

    @Override
    public void onMOBILE() {
        updateNetStatus(2);
        globalUtil.netStatus = 2;
    }

    /**
     * Losing the network also stops voice recognition, the same message onPause sends.
     */
    @Override
    public void onERROR() {
        hasConnected = false;
        updateNetStatus(0);
        globalUtil.netStatus = 0;
        ObserverTools.getInstance(ObMsgBean.CHAT_VOICE_RECO).setMsg(ObMsgBean.CHAT_VOICE_RECO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (!TextUtils.isEmpty(NSDKMsgUtils.getInstance().getConversationManager().waiterIconUrl)) {
            loadWaiterportrait(nt_iv_newchatwindow_kficon);
            loadWaiterportrait(nt_iv_newchatwindow_kficon_detail);
        }
    }

    /**
     * The first back press collapses the input panel. With the panel already hidden, the presenter
     * decides with the agent name and the draft text.
     */
    private void backFunction() {
        if (!chatOperator.isHide()) {
            chatOperator.hide();
        } else {
            mPresenter.backKeyFunc(kf_name, chatOperator.getTextFromEdit());
        }
    }

    /**
     * The confirm path leaves the video channel and closes the window through queueDialogListener.
     */
    public void showGiveUpQueneTip() {
        XNGeneralDialog xnDialog = new XNGeneralDialog(context, R.style.XNDialog);
        xnDialog.builder(xnDialog, getResources().getString(R.string.xn_cancel_queue), confirm, cancel, queueDialogListener).show();
    }

    /**
     * Slides a hint down from 40 dp above the top over 500 ms and hides it 2 seconds after the
     * slide ends. true shows the "pull for more history" text; false shows "no more history" and
     * marks the pull header as having no more.
     */
    private void loadHistoryHitAnimation(final boolean hasHisty) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                if (globalUtil != null) {
                    String content = "";
                    int drawableRes = 0;
                    if (hasHisty) {
                        content = getResources().getString(R.string.xn_down_more_history);
                        drawableRes = R.drawable.nt_img_down_history;
                    } else {
                        content = getResources().getString(R.string.xn_no_more_history);
                        drawableRes = R.drawable.nt_img_message_history;
                        // Tells the pull header there is nothing more to load once this hint is
                        // shown.
                        mOnPullShowViewListener.setHasMoreStatus(true, false);
                    }
                    msg_refresh_top_hint.setText(content);
                    msg_refresh_top_hint.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
                    msg_refresh_top_hint.setVisibility(View.VISIBLE);
                    ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(msg_refresh_top_hint, "translationY", -XNUIUtils.dip2px(getApplicationContext(), 40), 0f);
                    objectAnimatorY.setDuration(500);
                    objectAnimatorY.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            msg_refresh_top_hint.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    msg_refresh_top_hint.setVisibility(View.GONE);
                                }
                            }, 2000);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimatorY.start();
                    animationList.add(objectAnimatorY);
                }
            }
        });

    }

    /**
     * Pull-to-refresh handler on the UI thread. It notes the item count and visible span, loads
     * one HYPERCOUNT page of history, then restores the scroll spot and ends the refresh. The
     * finally block restores the spot and ends the refresh even when loading throws.
     */
    @Override
    public void onRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mXNPullRecyclerView == null) {
                        return;
                    }
                    chatOperator.onOutClick();

                    // These two values must be read before loading, because showChatContent
                    // compares them with the count after the history is prepended.
                    lastDisplayNum = mAdapter.getItemCount();
                    lastDisplayNumDiff = mXNPullRecyclerView.getmLayoutManager().findLastVisibleItemPosition() - mXNPullRecyclerView.getmLayoutManager().findFirstVisibleItemPosition();
                    boolean hasBack;
                    // Only the first pull in manual mode uses showHistoryMsg. Every other pull
                    // uses showHistoryMsgForDb, and both return whether anything came back.
                    if (isFirstRefresh && isManualLoading) {
                        hasBack = NSDKMsgUtils.getInstance().showHistoryMsg(HYPERCOUNT);
                        isFirstRefresh = false;
                    } else {
                        hasBack = NSDKMsgUtils.getInstance().showHistoryMsgForDb(HYPERCOUNT);

                    }
                    // A false result also shows the "no more history" hint.
                    mOnPullShowViewListener.setHasMoreStatus(true, hasBack);
                    if (!hasBack) {
                        loadHistoryHitAnimation(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    showMsgNumCount++;
                    showChatContent(showMsgNumCount, false);
                    mXNPullRecyclerView.refreshFinish();
                }
            }
        });
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * On a first refresh it scrolls to the bottom. Otherwise it keeps the earlier rows in place
     * after new rows are prepended.
     */
    private void showChatContent(int selectmsgnum, Boolean firstRefresh) {
        try {
            if (mAdapter == null || mXNPullRecyclerView == null) {
                return;
            }
            if (firstRefresh) {
                pullListBottom();
            } else {
                NLogger.i("recyclerView刷新 mAdapter.getItemCount(): " + mAdapter.getItemCount() + ";lastDisplayNum="
                        + lastDisplayNum + ";selectmsgnum=" + selectmsgnum);
                // For example, 20 items with the last visible row 9 below the first gives
                // lastDisplayNum 20 and diff 9. A pull that brings 20 more makes the count 40, so
                // location is 20 and the scroll target is 9 + 20 - 1 = 28.
                int location = mAdapter.getItemCount() - lastDisplayNum;
                if (location > 0) {
                    mXNPullRecyclerView.getRecyclerView().scrollToPosition(lastDisplayNumDiff + location - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls to the last item and hides the new-message hint. With an empty adapter the target is
     * -1.
     */
    private void pullListBottom() {
        nt_tv_chat_new_msg_hint.setVisibility(View.GONE);
        mXNPullRecyclerView.getRecyclerView().scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Scrolls to the row holding the given message and clears the unread marker. Positions of 0 or
     * below are ignored and keep the marker.
     */
    private void pullListBottom(String nMsgId) {
        int itemPosition = mAdapter.getItemPosition(nMsgId);
        NLogger.t("recyclerView刷新").i("刷新的角标是" + itemPosition);
        if (itemPosition > 0) {
            mXNPullRecyclerView.getRecyclerView().scrollToPosition(itemPosition);
            NSDKMsgUtils.getInstance().getConversationManager().setUnReadNewMsg(null, null);
        }
    }

    private long sendLastTime;

    /**
     * With autoconnect 1 this returns the time delivered by observer event 1004. Otherwise it
     * returns the welcome tip time from NSDKMsgUtils.
     */
    public long getSendLogoMsgTime() {
        if (NSDKMsgUtils.getInstance().getConversationManager().autoconnect == 1) {
            return sendLastTime;
        }
        return NSDKMsgUtils.getInstance().welcomeTipTime;
    }

    /**
     * Marks the window open before super.onResume, pauses push, clears the unread count and tells
     * the unread listener. It then updates the net tip and the header icon and clears all
     * notifications.
     */
    @Override
    protected void onResume() {
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();

        if (manager != null) {
            manager.chatWindowOpen = true;
        }

        super.onResume();
        try {
            if (NSDKMsgUtils.getInstance().getPushManager() != null) {
                NSDKMsgUtils.getInstance().getPushManager().stopPush(this);
            }

            String sessionid = "";
            manager.unReadMsgNum = 0;
            if (NSDKMsgUtils.getInstance()._OnUnreadmsgListener != null) {
                NSDKMsgUtils.getInstance().clearUnreadMsgMap();

                // Reports 0 unread for the template id when hasBeenListType is 0, and for the
                // waiter id otherwise, always with an empty session id.
                NSDKMsgUtils.getInstance()._OnUnreadmsgListener.onUnReadMsg(globalUtil.hasBeenListType == 0 ? globalUtil.templateId : manager.waiterId, "", sessionid, 0L, 0);

            }

            resumeNetStatus();
            setRootColor();
            setHeadColor();
            clearNotifyMsg();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks the avatar for both header image views. Multi-agent chats get the group icon. An empty
     * URL with waiterType 3 gets the default agent icon. A non-empty URL with any other type loads
     * the portrait, and every other case uses nt_cust_serv.
     */
    private void setHeadColor() {
        NConversationManager currenctConversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        if (isMoreTalk) {
            nt_iv_newchatwindow_kficon.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_newchatwindow_waiters_icon));
            nt_iv_newchatwindow_kficon_detail.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_newchatwindow_waiters_icon));
        } else if (currenctConversationManager.waiterIconUrl != null && currenctConversationManager.waiterIconUrl.length() == 0 && currenctConversationManager.waiterType == 3) {
            nt_iv_newchatwindow_kficon.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_icon_defualt_kef));
            nt_iv_newchatwindow_kficon_detail.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_icon_defualt_kef));
        } else if (currenctConversationManager.waiterIconUrl != null && currenctConversationManager.waiterIconUrl.length() != 0 && currenctConversationManager.waiterType != 3) {
            loadWaiterportrait(nt_iv_newchatwindow_kficon);
            loadWaiterportrait(nt_iv_newchatwindow_kficon_detail);
        } else {
            nt_iv_newchatwindow_kficon.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_cust_serv));
            nt_iv_newchatwindow_kficon_detail.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_cust_serv));
        }
    }

    /**
     * Cancels every notification this app has posted, not only chat ones.
     */
    private void clearNotifyMsg() {
        NotificationManager nm = (NotificationManager) GlobalUtilFactory.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /**
     * Sets the no-network tip from the live connection state, because network callbacks may have
     * been missed while the window was in the background.
     */
    private void resumeNetStatus() {
        ConnectivityManager manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != manager) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            nt_rl_newchatwindow_nettip.setVisibility((networkInfo != null && networkInfo.isConnected()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Saves the last message and marks the window closed and not queuing. This runs only when the
     * presenter exists, so a window that went the restart path skips it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.saveLastMsg();
            NConversationManager currenctConversationManager = NSDKMsgUtils.getInstance().getConversationManager();
            ObserverTools.getInstance(ObMsgBean.CHAT_VOICE_RECO).setMsg(ObMsgBean.CHAT_VOICE_RECO);
            currenctConversationManager.chatWindowOpen = false;
            currenctConversationManager.isQueuing = false;
        }
    }

    /**
     * Every key press stops voice recognition first. Back is consumed and goes to backFunction
     * instead of finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ObserverTools.getInstance(ObMsgBean.CHAT_VOICE_RECO).setMsg(ObMsgBean.CHAT_VOICE_RECO);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backFunction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Marks the window closed and lets push messages resume while the chat is not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            NSDKMsgUtils.getInstance().getConversationManager().chatWindowOpen = false;
            if (NSDKMsgUtils.getInstance().getPushManager() != null) {
                NSDKMsgUtils.getInstance().getPushManager().resumePush(this);
            }
        } catch (Exception e) {

        }


    }

    /**
     * Tears down in order: popup menu, list-init flag, input panel, config animation, status
     * messages, observers, UI listener, presenter, bubbles, animators. It then leaves the
     * conversation and clears the message queue, all inside one try, so the first failure skips
     * every later step.
     */
    @Override
    protected void onDestroy() {
        try {
            if (maptool != null && maptool.menuWindow != null) {
                maptool.menuWindow.dismiss();
            }
            globalUtil.initListFinish = false;
            hypernum = 0;
            chatOperator.destroy();
            // mLoadingConfigAnim is set by loadingConfigAnimStart in initView, which runs on both
            // startup paths.
            mLoadingConfigAnim.stop();
            NSDKMsgUtils.getInstance().removeSameMsg("queen", "offline", "serverfailed");

            ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).deleteObservers();
            ObserverTools.getInstance(ObMsgBean.CHAT_AVATAR).deleteObservers();
            NSDKMsgUtils.getInstance().setNChatUICoreListener(null);
            mPresenter.destroy();

            bubbleTool.clean();
            if (animationList != null) {
                for (ValueAnimator valueAnimator : animationList) {
                    if (valueAnimator != null) {
                        valueAnimator.cancel();
                    }
                }
            }

            // Leaves the conversation by the id in the global util, which initAppData or the
            // presenter set.
            NSDKMsgUtils.getInstance().leaveConversation(globalUtil.converId);

            NSDKMsgUtils.getInstance().changeMsgStatus();
            NSDKMsgUtils.getInstance().clearMsgquene();
            Cockroach.uninstall();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Replaces the whole list with msgList. Hypertext messages past the newest HYPERCOUNT are
     * changed in place to type 11 with the outdated text. Location 3 skips the scroll to the
     * bottom that follows other loads.
     */
    public void vOnNotifyFreshListview(List<NMsg> msgList, int loaction) {
        if (mXNPullRecyclerView == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new ChatRecyclerAdapter(context);
        }
        NLogger.t("UI刷新").i("loaction：%s；msglistsize：%s", loaction, msgList.size());
        if (msgList.size() != 0) {
            // Walking from the newest message, hypertext beyond the first HYPERCOUNT is shown as outdated
            for (int i = 0; i < msgList.size(); i++) {
                if (msgList.get(msgList.size() - i - 1).msgType == 15) {
                    hypernum++;
                    if (hypernum > HYPERCOUNT) {
                        msgList.get(msgList.size() - i - 1).msgType = 11;
                        msgList.get(msgList.size() - i - 1).msgContent = getResources().getString(R.string.xn_sdk_msgoutdate);
                    }
                }
            }
            // Reset after each pass so the next list starts counting from 0.
            hypernum = 0;
        }
        mAdapter.setData(msgList);

        // The 100 ms delay lets the adapter lay out the new rows before scrolling.
        if (loaction != 3) {
            mXNPullRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullListBottom();
                }
            }, 100);
        }
    }

    /**
     * Appends one message, or drops the last row when nMsg is null. A new message scrolls to the
     * bottom when it is of superMsgType 1 or the user is near the end. Otherwise it counts as
     * unread and the hint appears.
     */
    public void vOnNotifyFreshOneItem(final NMsg nMsg) {
        if (mXNPullRecyclerView == null) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new ChatRecyclerAdapter(context);
        }
        if (nMsg != null) {
            mAdapter.addData(nMsg);
            LinearLayoutManager manager = (LinearLayoutManager) mXNPullRecyclerView.getRecyclerView().getLayoutManager();
            if (nMsg.superMsgType == 1) {
                pullListBottom();
            } else if (mAdapter.getItemCount() - NEW_MSG_HINT_COUNT < manager.findLastVisibleItemPosition()) {
                pullListBottom();
            } else if (nMsg.msgContent != null) {

                NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
                // The unread count grows only while the window is marked open.
                if (conversationManager.chatWindowOpen) {
                    conversationManager.unReadMsgNum += 1;
                }
                if (nt_tv_chat_new_msg_hint.getVisibility() == View.GONE) {
                    nt_tv_chat_new_msg_hint.setVisibility(View.VISIBLE);
                    conversationManager.setUnReadNewMsg(nMsg.msgID, nMsg.msgTime);
                    // The first unread message gets a "historytip" stamped 1 ms before it, placing
                    // the marker just above it. No marker is added when the message is itself the
                    // logo, goods info or a history tip.
                    if (!(nMsg.msgID.equals("logo") || nMsg.msgID.equals("goodsinfo") || nMsg.msgID.equals("historytip"))) {
                        NLogger.t("UI刷新").i("新消息定位item：%s", nMsg.toString());
                        NSDKMsgUtils.getInstance().sendSystemMsg("historytip", getString(R.string.xn_historyinfo), nMsg.msgTime - 1);
                    }
                }
            }
        } else {
            mAdapter.removeData(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * Inserts the history tip once, when the presenter switches pages. It uses autoSendlastTime,
     * or the current message time when that is 0, and counts one more visit to the chat window.
     */
    public void vOnNotifyFreshHistoryMsg(boolean switchPage, long autoSendlastTime) {
        if (firstLoadHisMsg && switchPage) {
            long msgTime = autoSendlastTime == 0 ? MsgUtils.getMsgTime() : autoSendlastTime;
            NSDKMsgUtils.getInstance().sendSystemMsg("historytip", getResources().getString(R.string.xn_historyinfo), msgTime);
            NSDKMsgUtils.getInstance().getConversationManager().comeToChatWindowNum++;
            firstLoadHisMsg = false;
        }

    }

    /**
     * Shows a queued agent's name unless waiterType is 3 or the name is empty.
     */
    public void vOnNotifyQueuingKFName(String kfName) {
        if (NSDKMsgUtils.getInstance().getConversationManager().waiterType != 3 && !TextUtils.isEmpty(kfName)) {
            setKeFuInfo(kfName);
        }
    }

    /**
     * Updates the name and input panel on every report, but acts on the status only when it
     * differs from the last one. -1 starts the spinner, 0 and 5 post an offline tip in place of
     * the queue tip, and 1 stops the spinner and clears the queue, offline and failure messages.
     */
    public void vOnNotifyKefuStatus(String kfName, int statusNum) {
        NLogger.t("客服状态").i("" + statusNum);
        setKeFuInfo(kfName);
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        if (chatOperator != null) {
            chatOperator.refreshRobotStatus();
            chatOperator.refreshEvaluateFunction(false);
        }
        if (preStatus != statusNum) {
            preStatus = statusNum;
            switch (statusNum) {
                // Event 1000 goes to this activity's own onNext, which starts the spinner unless
                // the detail panel is open.
                case -1:
                    ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).setMsg(1000);
                    break;
                case 0:
                case 5: {
                    String offlineTips;
                    if (manager != null && manager.leaveuseable == 1) {
                        offlineTips = getApplicationContext().getResources().getString(R.string.xn_kefu_offlinetoleave);
                    } else {
                        offlineTips = getApplicationContext().getResources().getString(R.string.xn_kefu_offline);
                    }
                    NSDKMsgUtils.getInstance().removeSameMsg("queen");
                    NSDKMsgUtils.getInstance().sendSystemMsg("offline", offlineTips);
                    break;
                }
                // Event 1001 stops the spinner. The full rebind then drops the removed status
                // messages from view.
                case 1:
                    ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).setMsg(1001);
                    NSDKMsgUtils.getInstance().removeSameMsg("queen", "offline", "serverfailed");
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    }

    public void vOnNotifyConverStatus(int conversationStatus) {
        loadHistoryMsg(conversationStatus);
    }

    boolean isFirstCheckMode = true;

    /**
     * Runs once per window, on the first conversation status report. The presenter loads history,
     * and manual mode is chosen when autoconnect is not 1, the history mode is 0 and the status is
     * 1.
     */
    private void loadHistoryMsg(int conversationStatus) {
        if (isFirstCheckMode) {
            mPresenter.showHistoryMsg(conversationStatus);
            // In manual mode the first pull in onRefresh goes through showHistoryMsg instead of
            // the database read.
            isManualLoading = NSDKMsgUtils.getInstance().getConversationManager().autoconnect != 1
                    && globalUtil.getHistoryDataMode() == 0 && conversationStatus == 1;
            if (NSDKMsgUtils.getInstance().hashHistoryMsg() && isManualLoading) {
                loadHistoryHitAnimation(true);
            }
            isFirstCheckMode = false;
        }


    }

    /**
     * Posts the evaluation text as an "evaluate" system message at sendTime. Evaluation type 0 is
     * passed to the input panel as true.
     */
    public void vOnNotifyEvaluatedResult(int evaluateType, String s, long sendTime) {
        NSDKMsgUtils.getInstance().sendSystemMsg("evaluate", s, sendTime);
        if (chatOperator != null) {
            chatOperator.refreshEvaluateFunction(evaluateType == 0);
        }
    }

    /**
     * Opens the evaluation screen with evatype 1. goValuation opens it with evatype 2; both use
     * request code 1000.
     */
    public void vOnNotifyInviteEvaluate(String conversationNo) {
        Intent intent = new Intent(context, ValuationActivity.class);
        intent.putExtra("evatype", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1000);
    }

    /**
     * Fills the header with the company or agent name from settings. Names under 10 characters go
     * in the big view and longer ones in the small view; for example, a 4-letter name uses the big
     * one. An empty name falls back to the default company and customer labels at size 27.
     */
    public void notifySettingsInfo(String kfName) {
        if (chatOperator != null) {
            chatOperator.updateConfig();
            chatOperator.refreshRobotStatus();
        }
        String info = TextUtils.isEmpty(kfName) ? "" : kfName;
        nt_tv_newchatwindow_kfname_detail.setText(info);
        nt_tv_corporation_name_big.setText("");
        nt_tv_corporation_name_small.setText("");
        if (!TextUtils.isEmpty(info)) {
            // Both views were cleared just before, so only the chosen one holds text, as
            // showtKeFuInfo expects.
            TextView nt_tv_corporation_name = info.length() < 10 ? nt_tv_corporation_name_big : nt_tv_corporation_name_small;
            nt_tv_corporation_name.setText(info);
            nt_tv_corporation_name.setVisibility(isShowtKeFuInfo ? View.VISIBLE : View.GONE);
        } else {
            nt_tv_corporation_name_big.setTextSize(27);
            nt_tv_corporation_name_big.setText(getResources().getString(R.string.xn_company_name));
            nt_tv_newchatwindow_kfname_detail.setText(getResources().getString(R.string.xn_customer_name));
        }

    }

    private int String_length(String value) {
        int valueLength = 0;
        String chinese = "[\u4e00-\u9fa5]";
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        return valueLength;
    }

    /**
     * For clientType 1 it shows the transfer banner and counts down from time seconds, rewriting
     * the time text once a second on the UI thread. At 0, or when cancel is clicked, it hides the
     * banner, reports result 3 for taskid and posts a "conversationsumcance" message.
     */
    public void vOnShowTransferTip(final String skillname, final int time,
                                   final String taskid) {
        if (globalUtil.clientType == 1) {
            rl_transfer.setVisibility(View.VISIBLE);

            String msg = tv_transfer_msg.getText().toString();
            msg = msg.replace("xx", skillname);
            tv_transfer_msg.setText(msg);
            final String stime = tv_transfer_time.getText().toString();
            final Timer mTimer = new Timer();
            // The counter is a field shared with the timer thread, so a second call restarts it
            // for any timer still running.
            count = 0;
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    count++;
                    final int tim = time - count;
                    String timeout = stime;
                    // Every "0" character in the original time text becomes the remaining seconds.
                    // For example, with time 30 the first tick gives 29.
                    timeout = timeout.replace("0", String.valueOf(tim));
                    final String timeText = timeout;
                    // The timer is cancelled on its own thread when 0 is reached. The UI work for
                    // that last tick still runs through runOnUiThread.
                    if (tim == 0) {
                        mTimer.cancel();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_transfer_time.setText(timeText);
                            if (tim == 0) {
                                rl_transfer.setVisibility(View.GONE);
                                SDKCoreManager.getInstance().sendConversationCooperateResult(globalUtil.converId, 1, taskid,
                                        3, "");
                                NSDKMsgUtils.getInstance().sendSystemMsg("conversationsumcance",
                                        getResources().getString(R.string.xn_app_undefine));
                            }
                        }
                    });
                }
            }, 1000, 1000);
            // The cancel click reports the same result code as a timeout but posts the "cancel
            // switch" text.
            tv_transfer_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mTimer.cancel();
                    rl_transfer.setVisibility(View.GONE);
                    SDKCoreManager.getInstance().sendConversationCooperateResult(globalUtil.converId, 1, taskid, 3, "");
                    NSDKMsgUtils.getInstance().sendSystemMsg("conversationsumcance",
                            getResources().getString(R.string.xn_app_cancelswift));

                }
            });

        }
    }

    public void vSendTransferResult(int isTranSuccess, String taskid) {
    }

    /**
     * Leave-message plan 2 opens the configured URL in the in-app browser when the URL is set and
     * leaving messages is available. Any other case opens the native form. The chat window closes
     * either way.
     */
    public void vNotifyEnterLeavmsg() {
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        if (conversationManager.leaveMsgPlan == 2 && !TextUtils.isEmpty(conversationManager.leaveMsgURL) && conversationManager.isAvailableLeavemsg) {
            Intent intent = new Intent(this, XNExplorerActivity.class);
            intent.putExtra("urlintextmsg", conversationManager.leaveMsgURL);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LeaveMsgActivity.class);
            startActivity(intent);
        }
        closeChatWindow();
    }

    /**
     * Stores the visitor status and redraws the name line with the current agent name.
     */
    public void vOnNotifyVistorStatus(int chatstatus) {
        this.chatstatus = chatstatus;
        mPresenter.setNameView(chatstatus, kf_name);
    }

    public void vOnNotifySetWebView(int webview, String url) {
    }

    public void vOnNotifyOpenHyperPage(final Intent intent) {
        startActivity(intent);
    }


    /**
     * Opens a hypertext page that slides in from the bottom.
     */
    public void openPopHyper(final Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Runs when any hide animator ends, and for AH3 when the panel opens. Only when the panel is
     * closed does it hide the backdrop, make the panel invisible and show the spinner again if it
     * is still running.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (!isShowtKeFuInfo) {
            if (loadingAimator != null && loadingAimator.isRunning()) {
                msg_loading.setVisibility(View.VISIBLE);
            }
            nt_tv_newchatwindow_empty.setVisibility(View.GONE);
            nt_chat_kef_detail.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Applies each step of the height animators to the detail panel and asks for a new layout.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        nt_chat_kef_detail.getLayoutParams().height = (int) animation.getAnimatedValue();
        nt_chat_kef_detail.requestLayout();
    }


    /**
     * Observer events from the adapter and avatar channels. 1000 and 1001 move to the UI thread to
     * start or stop the spinner; 1002 to 1006 run on the calling thread. 1004 carries a long time
     * as its first value and 1006 a message id string.
     */
    @Override
    public void onNext(int type, Object... values) {
        switch (type) {
            case 1000:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowtKeFuInfo) {
                            msgLoadingAnimation(true);
                            msg_loading.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            case 1001:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        msgLoadingAnimation(false);
                        msg_loading.setVisibility(View.GONE);
                    }
                });
                break;
            // Stays at the bottom only when the last item is already the last visible row and the
            // list is not empty.
            case 1002: {
                LinearLayoutManager manager = (LinearLayoutManager) mXNPullRecyclerView.getRecyclerView().getLayoutManager();
                if (mAdapter.getItemCount() > 0 && mAdapter.getItemCount() - 1 == manager.findLastVisibleItemPosition()) {
                    pullListBottom();
                }
                break;
            }
            case 1003: {
                loadWaiterportrait(nt_iv_newchatwindow_kficon);
                loadWaiterportrait(nt_iv_newchatwindow_kficon_detail);
                break;
            }
            // Saves the time that getSendLogoMsgTime returns when autoconnect is 1.
            case 1004: {
                sendLastTime = (long) values[0];
                break;
            }
            case 1006: {
                bubbleTool.removeMsg((String) values[0]);
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void inputShow(boolean needscroolbottom) {

    }

    /**
     * Tapping the input box scrolls to the bottom after 300 ms, but only if the last visible row
     * is within two of the end. For example, with 30 items, row 28 or higher.
     */
    @Override
    public void onEditClick() {
        // With the view in the middle of the history, the list is left where it is.
        if (mAdapter != null && mAdapter.getItemCount() - 2 <= mXNPullRecyclerView.getmLayoutManager().findLastVisibleItemPosition()) {
            mXNPullRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullListBottom();
                }
            }, 300);

        }
    }

    @Override
    public void onNotifyCloseChatActivity() {
        mPresenter.closeWindow();
    }

    /**
     * The first touch ends the startup phase in which onScrolled holds the list at the bottom.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (globalUtil != null && !globalUtil.initListFinish) {
            globalUtil.initListFinish = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lets the layout draw under the status and navigation bars, with the bars made translucent.
     * The returned value is always false.
     */
    private boolean setNavigationBarShow() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        return false;
    }

    private String source;
    private String templateId;
    private String goodsId;

    /**
     * Applies the host's custom button when a listener is registered: the exit-button choice, a
     * non-zero icon resource and the click handler. showtKeFuInfo reads isHideExitButton later to
     * keep the close button hidden.
     */
    private void setCustomButton() {
        if (NSDKMsgUtils.getInstance().getOnCustomButtonListener() != null) {
            OnCustomButtonListener customButtonListener = NSDKMsgUtils.getInstance().getOnCustomButtonListener();
            isHideExitButton = customButtonListener.isHideExitButton();
            if (customButtonListener.setButtonSrc() != 0) {
                custom_button.setImageResource(customButtonListener.setButtonSrc());
            }
            custom_button.setOnClickListener(customButtonListener.setOnButtonClickListener());
            if (isHideExitButton) {
                nt_tv_chat_close.setVisibility(View.GONE);
            }
        }
    }

    private boolean isHideExitButton = false;

    public void hideVideoHint() {
        if (nt_tv_chat_video_hint != null) {
            nt_tv_chat_video_hint.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the video hint text only when no conversation id is set or the video task id starts
     * with the current conversation id.
     */
    public void showVideoHint(String text) {
        String converId = GlobalUtilFactory.getGlobalUtil().converId;
        boolean isSame = true;
        // An empty conversation id skips the check, so the hint shows for any task.
        if (!TextUtils.isEmpty(converId)) {
            isSame = GlobalUtilFactory.getGlobalUtil().videoTaskId.startsWith(converId);
        }

        if (nt_tv_chat_video_hint != null && isSame) {
            if (nt_tv_chat_video_hint.getVisibility() == View.GONE) {
                nt_tv_chat_video_hint.setVisibility(View.VISIBLE);
            }
            nt_tv_chat_video_hint.setText(text);
        }
    }

    /**
     * Only intents marked isNotifi are handled. Their template id is copied onto this window's own
     * intent, which is then started again; other new intents are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean isNotifi = intent.getBooleanExtra("isNotifi", false);
        if (!isNotifi) {
            return;
        }
        String intentTemplateId = intent.getStringExtra("templateId");

        // getIntent() still returns the intent the activity was created with, because setIntent is
        // not called here.
        Intent intent1 = getIntent();
        intent1.putExtra("templateId", intentTemplateId);
        startActivity(intent1);
    }
}
