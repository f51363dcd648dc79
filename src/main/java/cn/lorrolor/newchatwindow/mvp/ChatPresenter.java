/*
 * Sits between the SDK and ChatActivity. onCreatView registers this object as the SDK's UI and
 * video listener. Each SDK callback is either handled here or wrapped in a UiTask and posted
 * through ui() to the activity's main thread. Startup runs in order: cached settings, then
 * settings from the network, then, on the first success for clientType 2, an IM login and a single
 * waiter request. shownList and seenIds are written from SDK threads inside synchronized blocks.
 * destroy unregisters both listeners and drops the view, after which ui() posts nothing.
 */
package cn.lorrolor.newchatwindow.mvp;

import android.content.Intent;
import android.text.TextUtils;

import cn.lorrolor.api.inf.outer.OnChatVideoMsgListener;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.chatuicore.XNChatUICoreListener;
import cn.lorrolor.chatvideo.VideoWaitingActivity;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.cManager.ConversationInfo;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.newchatwindow.ChatActivity;
import cn.lorrolor.newchatwindow.adapter.bubble.BubbleTool;
import cn.lorrolor.settings.NEvaluationConfig;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.entity.ObMsgBean;

import com.lorrolor.xnchatui.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 聊天窗口的 P 层：注册为 SDK 的界面监听（{@link XNChatUICoreListener}、视频聊天监听），
 * 把 SDK 线程上的回调转到主线程交给 {@link ChatActivity}；驱动窗口的会话流程：
 * 聊窗设置 → 连接 IM、请求客服 → 会话/排队信息 → 历史消息；处理返回、关闭、结束会话。
 */
public class ChatPresenter implements XNChatUICoreListener, OnChatVideoMsgListener {

    private static final String TAG = "聊天窗口";
    /** 自动加载的历史消息条数 */
    private static final int HISTORY_COUNT = 20;

    /**
     * Set in the constructor and set to null by destroy. Each method here that calls into it
     * checks for null first.
     */
    private ChatActivity view;
    private ChatBuilder builder;
    private BubbleTool bubbleTool;
    /** 已向客服发出请求（每个窗口一次，网络恢复后重新取设置时不再重复） */
    private boolean hasRequestedWaiter;
    /** 排队时是否允许放弃排队 */
    private boolean canGiveUpQueue;
    /** 上次交给界面的消息列表，用来判断一条消息是追加还是整体刷新 */
    private final List<NMsg> shownList = new ArrayList<>();

    public ChatPresenter(ChatActivity view) {
        this.view = view;
    }

    public void setBubbleTool(BubbleTool bubbleTool) {
        this.bubbleTool = bubbleTool;
    }

    /**
     * 访客端：接待组 id 生效、商品卡片
     */
    public void setBuilder(ChatBuilder builder) {
        this.builder = builder;
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // An empty template id leaves the global templateId unchanged.
        if (globalUtil != null && !TextUtils.isEmpty(builder.getTemplateID())) {
            globalUtil.templateId = builder.getTemplateID();
        }
        String goodsId = builder.getGoodsID();
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        // The goods id is stored on the manager whenever it is not null, even when empty. Only a
        // non-empty id triggers getGoodsInfo below.
        if (manager != null && goodsId != null) {
            manager.goodsId = goodsId;
        }
        if (!TextUtils.isEmpty(goodsId)) {
            NSDKMsgUtils.getInstance().getGoodsInfo(goodsId);
        }
    }

    /**
     * 窗口创建完成：注册监听，读本地配置，取聊窗设置（结果回来后请求客服）
     */
    public void onCreatView() {
        // The listeners are registered before the requests below, so callbacks from those requests
        // find this presenter in place.
        NSDKMsgUtils.getInstance().setNChatUICoreListener(this);
        NSDKMsgUtils.getInstance().setOnChatVideoMsgListener(this);
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        if (manager != null) {
            // Marks the window as open on the shared conversation manager for as long as it is not
            // reset elsewhere.
            manager.chatWindowOpen = true;
        }
        NSDKMsgUtils.getInstance().getLocalConfig();
        // 先用缓存的设置填充会话开关，网络结果回来后再更新
        NSDKMsgUtils.getInstance().getSettingsInfoForLocal(GlobalUtilFactory.siteId);
        getConfigFromNet();
    }

    /** 重新获取聊窗设置（重试按钮、网络恢复） */
    public void getConfigFromNet() {
        // May run many times, from a retry or a network recovery. onNotifySettingsInfo uses
        // hasRequestedWaiter to keep the waiter request to one per presenter.
        NSDKMsgUtils.getInstance().getSettingsInfo(GlobalUtilFactory.siteId);
    }

    /** 坐席端：进入所选访客的会话 */
    public void kfRequestConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Does nothing when no conversation id is set.
        if (globalUtil != null && !TextUtils.isEmpty(globalUtil.converId)) {
            SDKCoreManager.getInstance().enterConversation(globalUtil.converId);
        }
    }

    /** 坐席端：标题显示访客名字 */
    public void setNameView(int chatstatus, String name) {
        if (view != null) {
            view.setKeFuInfo(name);
        }
    }

    /**
     * 返回键（输入面板已收起时）：排队且可放弃时确认放弃；需强制评价且未评价时先去评价；否则关闭窗口
     */
    public void backKeyFunc(String kfName, String editText) {
        if (view == null) {
            return;
        }
        // The checks run in priority order. A queue that may be abandoned asks for confirmation
        // first; forced evaluation comes next; only then does the window close.
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        if (manager != null && manager.isQueuing && canGiveUpQueue) {
            view.showGiveUpQueneTip();
            return;
        }
        if (needEvaluateBeforeLeave()) {
            view.goValuation();
            return;
        }
        closeWindow();
    }

    private boolean needEvaluateBeforeLeave() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        ConversationInfo info = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
        // True only for clientType 2 with a current conversation that requires evaluation and
        // whose getEvaluated() is 0. A missing global or conversation means no evaluation is
        // forced.
        return globalUtil != null && globalUtil.clientType == 2 && info != null
                && info.isEnforcement_evaluate() && info.getEvaluated() == 0;
    }

    /** 关闭窗口；排队中则先退出排队 */
    public void closeWindow() {
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        // The queue exit is sent before the window closes, and the local flag is cleared right
        // away, so later back presses no longer see a queue.
        if (manager != null && manager.isQueuing) {
            NSDKMsgUtils.getInstance().exitQueue(0);
            manager.isQueuing = false;
        }
        if (view != null) {
            view.closeChatWindow();
        }
    }

    /** 结束会话并关闭窗口（需强制评价时先评价，评价页结束后再关闭） */
    public void finishConversationAndCloseWindow() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // The evaluation decision is taken before exitConversation runs, so it reflects the
        // conversation as it was before the exit call.
        boolean evaluate = needEvaluateBeforeLeave();
        if (globalUtil != null && !TextUtils.isEmpty(globalUtil.converId)) {
            NSDKMsgUtils.getInstance().exitConversation(globalUtil.converId);
        }
        if (evaluate && view != null) {
            view.goValuation();
        } else {
            closeWindow();
        }
    }

    /**
     * 坐席端关闭窗口：把会话摘要（访客、会话 id、最后一条消息）交给应用的原始消息监听
     */
    public void sendCloseMsg(List<NMsg> msgs) {
        if (view == null) {
            return;
        }
        // Any failure while building the JSON or calling the listener is printed and swallowed, so
        // this method does not throw.
        try {
            JSONObject json = view.getCloseChatWindowJson();
            // lastmsg and lastmsgtime are added only when a real message exists; type is set to
            // closechatwindow in every case.
            NMsg last = lastRealMsg(msgs);
            if (last != null) {
                json.put("lastmsg", last.msgContent);
                json.put("lastmsgtime", last.msgTime);
            }
            json.put("type", "closechatwindow");
            // When the app has no raw-message listener, the summary is built but not sent.
            if (NSDKMsgUtils.getInstance().onReceiveNMsgListener != null) {
                NSDKMsgUtils.getInstance().onReceiveNMsgListener.onReceiveNMsg(json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 离开窗口时记下本会话最后一条消息的时间 */
    public void saveLastMsg() {
        // Reads the SDK's current list, not shownList. Nothing is written when there is no real
        // message or no current conversation.
        NMsg last = lastRealMsg(NSDKMsgUtils.getInstance().getCurrentMsgList());
        ConversationInfo info = NSDKMsgUtils.getInstance().getCurrentConversationInfo();
        if (last != null && info != null) {
            info.setLastMsgTime(last.msgTime);
        }
    }

    /**
     * Walks from the end and returns the newest entry that is non-null, has a superMsgType other
     * than 0 and is not the typing prediction. Returns null for a null or empty list, or when no
     * entry qualifies.
     */
    private static NMsg lastRealMsg(List<NMsg> msgs) {
        if (msgs == null) {
            return null;
        }
        // Iterates over a copy, so changes the SDK makes to the source list cannot shift indexes
        // during the loop.
        List<NMsg> copy = new ArrayList<>(msgs);
        for (int i = copy.size() - 1; i >= 0; i--) {
            NMsg m = copy.get(i);
            if (m != null && m.superMsgType != 0 && !NMsg.type_msg_predict.equals(m.msgID)) {
                return m;
            }
        }
        return null;
    }

    /**
     * 首次得到会话状态时加载历史：服务端模式从服务器取；本地模式在自动接入或会话未建立时自动加载，
     * 否则由窗口在第一次下拉时加载
     */
    public void showHistoryMsg(int conversationStatus) {
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        NConversationManager manager = NSDKMsgUtils.getInstance().getConversationManager();
        if (globalUtil == null || manager == null) {
            return;
        }
        // Any history mode other than 0 means history comes from the server.
        final boolean fromNet = globalUtil.getHistoryDataMode() != 0;
        // Example: autoconnect 0, mode 0 and status 1 give manual = true, so nothing loads here.
        // Changing any one of them (autoconnect 1, mode 1 or status 0) starts loading.
        boolean manual = manager.autoconnect != 1 && !fromNet && conversationStatus == 1;
        if (manual) {
            return;
        }
        // Loading runs on a new thread named nt-history, off the caller's thread. A null server
        // result skips showHistory, and any exception is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fromNet) {
                        Map<String, NMsg> history = NSDKMsgUtils.getInstance().getHistoryFromNet();
                        if (history != null) {
                            NSDKMsgUtils.getInstance().showHistory(history);
                        }
                    } else {
                        NSDKMsgUtils.getInstance().showHistoryMsg(HISTORY_COUNT);
                    }
                } catch (Exception e) {
                    NLogger.e("加载历史消息失败 %s", e.toString());
                }
            }
        }, "nt-history").start();
    }

    /**
     * Undoes the registration done in onCreatView and clears per-window state. Once view is null,
     * ui() drops every later callback.
     */
    public void destroy() {
        NSDKMsgUtils sdk = NSDKMsgUtils.getInstance();
        sdk.setNChatUICoreListener(null);
        sdk.setOnChatVideoMsgListener(null);
        // 评价页可能在窗口关闭后才通知关闭
        if (sdk._notifyCloseChatActivity == view) {
            sdk.setOnNotifyCloseChatActivity(null);
        }
        view = null;
        bubbleTool = null;
        shownList.clear();
    }

    /* ---------------- SDK → 界面 ---------------- */

    private void ui(final UiTask task) {
        // The view is checked twice: here on the calling thread, and again inside the posted
        // Runnable. That inner check re-reads the field, so a destroy or finish between posting
        // and running drops the task. Exceptions from a task are logged, not rethrown on the main
        // thread.
        final ChatActivity v = view;
        if (v == null || v.isFinishing()) {
            return;
        }
        v.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null && !view.isFinishing()) {
                    try {
                        task.run(view);
                    } catch (Exception e) {
                        NLogger.t(TAG).e("界面回调异常 %s", e.toString());
                    }
                }
            }
        });
    }

    /**
     * Work to run on the main thread. It receives the activity as read from the field at run time.
     */
    private interface UiTask {
        void run(ChatActivity v);
    }

    /**
     * Pure forwarder: posts the call unchanged to the activity, as do the other one-line callbacks
     * below.
     */
    @Override
    public void notifyRreshButtomHyperMedia(final String content, final String barTitle) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyRreshButtomHyperMedia(content, barTitle);
            }
        });
    }

    @Override
    public void onNotifyOpenHyperPage(final Intent intent) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyOpenHyperPage(intent);
            }
        });
    }

    @Override
    public void onNotifyEvaluatedResult(final int interActionType, final String content, final long sendTime) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyEvaluatedResult(interActionType, content, sendTime);
            }
        });
    }

    @Override
    public void refreshListView() {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.refreshList();
            }
        });
    }

    /**
     * freshType：1 去重后，2 新消息（或状态变化的消息），3 历史消息（保持位置），4 发送超时
     */
    @Override
    public void onNotifyFreshListview(List<NMsg> msgInfos, final NMsg info, final int freshType) {
        // A null list is ignored completely, so neither shownList nor seenIds changes.
        if (msgInfos == null) {
            return;
        }
        // SDK 线程上取快照，列表随后可能被 SDK 改动
        final List<NMsg> list = new ArrayList<>(msgInfos);
        // oneItem chooses a single-row update over a full refresh, and only for freshType 2.
        // Either info was already shown (contains, by equals), or the new list is exactly one
        // longer and ends with the same info object (by identity). Example: shownList holds 5, the
        // SDK sends 6 with info last, so only that row updates. A 7-item list, or freshType 3,
        // refreshes everything.
        final boolean oneItem;
        synchronized (shownList) {
            boolean known = info != null && shownList.contains(info);
            boolean appended = info != null && list.size() == shownList.size() + 1
                    && list.get(list.size() - 1) == info;
            oneItem = freshType == 2 && (known || appended);
            // shownList is replaced by the snapshot on every call, so the next comparison is
            // against what the UI was last given.
            shownList.clear();
            shownList.addAll(list);
        }
        // Only new real messages animate: freshType 2, a non-null info, superMsgType other than 0,
        // and not the typing prediction.
        boolean animate = freshType == 2 && info != null && info.superMsgType != 0
                && !NMsg.type_msg_predict.equals(info.msgID);
        // firstAppearance sits on the left of &&, so it runs on every call and records all ids
        // even when animate is false. Swapping the operands would skip that recording for
        // refreshes that do not animate. isNewMsg is set here on the SDK thread, before the post.
        if (firstAppearance(info, list) && animate) {
            // 只有第一次出现的消息播放气泡动画
            info.isNewMsg = true;
        }
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                if (oneItem) {
                    v.vOnNotifyFreshOneItem(info);
                } else {
                    v.vOnNotifyFreshListview(list, freshType);
                }
            }
        });
    }

    /** 已经出现过的消息 id（之后再送来只是状态变化） */
    private final Set<String> seenIds = new HashSet<>();

    /** info 是否第一次出现；同时记下列表里所有消息（历史消息之后的状态变化不算新消息） */
    private boolean firstAppearance(NMsg info, List<NMsg> list) {
        // Example: the first call with list [A, B] and info B returns true and stores A and B. A
        // later call carrying B again, for a status change, returns false. A null info returns
        // false, but the list's ids are still recorded.
        synchronized (seenIds) {
            boolean first = info != null && !seenIds.contains(info.msgID);
            for (NMsg m : list) {
                if (m != null) {
                    seenIds.add(m.msgID);
                }
            }
            return first;
        }
    }

    @Override
    public void notifySendStatus(boolean shouldFresh) {
        // 发送回执之后 SDK 会把该消息再送一次（onNotifyFreshListview），那里刷新状态
    }

    @Override
    public void notifyEnterLeavmsg() {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vNotifyEnterLeavmsg();
            }
        });
    }

    @Override
    public void openOtherPage4pop(final Intent intent) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.openPopHyper(intent);
            }
        });
    }

    @Override
    public void sendTransferResult(final int code, final String info) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vSendTransferResult(code, info);
            }
        });
    }

    @Override
    public void onShowTransferTip(final String senderId, final int status, final String tip) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnShowTransferTip(senderId, status, tip);
            }
        });
    }

    /**
     * 聊窗设置结果：(公司名, logo, 设置原文)。设置原文为空表示失败。第一次成功后连接 IM 并请求客服。
     */
    @Override
    public void onNotifySettingsInfo(final String name, String logo, String settingsInfo) {
        // A null or empty settings text counts as failure. The UI hears the result either way, and
        // the company name is shown only on success.
        final boolean ok = !TextUtils.isEmpty(settingsInfo);
        NLogger.t(TAG).i("聊窗设置 %s", ok ? "成功" : "失败");
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.getConfigResult(ok);
                if (ok) {
                    v.notifySettingsInfo(name);
                }
            }
        });
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // The waiter flow runs only on the first success and only for clientType 2. A later
        // success, from a retry or reconnect, only updates the UI.
        if (ok && !hasRequestedWaiter && globalUtil != null && globalUtil.clientType == 2) {
            hasRequestedWaiter = true;
            // The evaluation config is fetched on a pool thread, and this method does not wait for
            // it.
            loadEvaluationConfig(globalUtil.templateId);
            // 请求客服要走 IM：loginIM 会重新登录并重连 IM（autoconnect 为 0），重连前发出的请求会丢失，
            // 所以连上（状态 10）后再请求；不重连时已连上就直接请求
            final AtomicBoolean requested = new AtomicBoolean(false);
            // loginIM's success callback and the direct check below may both fire; the shared
            // AtomicBoolean lets only the first one reach requestWaiter. The failure callback only
            // logs and makes no request.
            NSDKMsgUtils.getInstance().loginIM(new LorrolorCoreCallback() {
                @Override
                public void successed() {
                    requestWaiterOnce(requested);
                }

                @Override
                public void failed(int errorCode) {
                    NLogger.t(TAG).e("IM 连接失败 %s", errorCode);
                }
            });
            if (NSDKMsgUtils.getInstance().getConversationManager().autoconnect != 0
                    && SDKCoreManager.getInstance().isImConnectionAvailable()) {
                requestWaiterOnce(requested);
            }
        }
    }

    /** 评价设置（评价页 ValuationActivity 读 NConversationManager.evaluateInfos） */
    private void loadEvaluationConfig(final String templateId) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // The result replaces evaluateInfos on the conversation manager when the pool task
                // finishes; readers see the previous value until then.
                SDKCoreManager.getInstance().getConversationManager().evaluateInfos =
                        new NEvaluationConfig(GlobalUtilFactory.siteId, templateId).getEvaluationConfigs();
            }
        });
    }

    private void requestWaiterOnce(AtomicBoolean requested) {
        // compareAndSet lets exactly one caller through, even when the login callback and the
        // direct path run on different threads.
        if (requested.compareAndSet(false, true)) {
            NSDKMsgUtils.getInstance().requestWaiter();
        }
    }

    @Override
    public void onNotifyVistorStatus(final int refreshType) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyVistorStatus(refreshType);
            }
        });
    }

    /** 消息预测（对方正在输入）；null 表示去掉预测行 */
    @Override
    public void notifyPredict(final NMsg nMsg) {
        // Goes straight to the single-row update and never touches shownList or seenIds.
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyFreshOneItem(nMsg);
            }
        });
    }

    @Override
    public void notifyGiveUPQuene(boolean isShow) {
        // Stored directly on the SDK thread, not posted; backKeyFunc reads it.
        canGiveUpQueue = isShow;
    }

    @Override
    public void notifySnapView(final String url, final String html, final int position) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                // initWV_botom receives the values as passed; the snap view is shown only when
                // both url and html are non-empty.
                v.initWV_botom(url, html, position);
                v.isShowSnap(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(html));
            }
        });
    }

    /**
     * 排队信息，按位置：(排队人数, 可留言, 可放弃排队, 显示人数, 提示语, 客服名)
     */
    @Override
    public void onNotifyQueueInfo(String number, int leavemessage, int giveupqueue, int shownums, String content, final String waitername) {
        // canGiveUpQueue is updated before the context check, so it takes effect even when no tip
        // can be built.
        canGiveUpQueue = giveupqueue == 1;
        if (GlobalUtilFactory.appContext == null) {
            return;
        }
        String tip;
        // Example: shownums 1, number "3" and content "Hello" give "Hello\n" followed by
        // nt_queue_position filled with 3. Any other shownums uses nt_queue_waiting without a
        // count.
        if (shownums == 1) {
            tip = GlobalUtilFactory.appContext.getString(R.string.nt_queue_position, number);
        } else {
            tip = GlobalUtilFactory.appContext.getString(R.string.nt_queue_waiting);
        }
        if (!TextUtils.isEmpty(content)) {
            tip = content + "\n" + tip;
        }
        // Any offline notice is removed before the queue notice is added, so the two do not appear
        // together. Both calls run on the SDK thread; only the waiter name goes through ui().
        NSDKMsgUtils.getInstance().removeSameMsg(NMsg.type_offline);
        NSDKMsgUtils.getInstance().sendSystemMsg(NMsg.type_queue, tip);
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyQueuingKFName(waitername);
            }
        });
    }

    @Override
    public void onNotifyFreshHistoryMsg(final boolean isHasMore, final long time) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyFreshHistoryMsg(isHasMore, time);
            }
        });
    }

    /**
     * 商品详情（服务端 JSON）显示为一条系统提示：名称、价格、链接
     */
    @Override
    public void showGoods(String goodsInfo) {
        // Nothing is shown without goods text or an application context.
        if (TextUtils.isEmpty(goodsInfo) || GlobalUtilFactory.appContext == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        try {
            JSONObject json = new JSONObject(goodsInfo);
            // A nested data object, when present, is read instead of the top level.
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                json = data;
            }
            // name falls back to title, and url falls back to link. Example:
            // {"data":{"title":"Cup","price":"9","link":"u"}} gives Cup, then the nt_goods_price
            // line with 9, then u, each on its own line.
            String name = json.optString("name", json.optString("title", ""));
            String price = json.optString("price", "");
            String url = json.optString("url", json.optString("link", ""));
            text.append(name);
            if (!TextUtils.isEmpty(price)) {
                // A newline is added only when text already precedes it, so a missing name leaves
                // no leading blank line.
                text.append(text.length() > 0 ? "\n" : "").append(GlobalUtilFactory.appContext.getString(R.string.nt_goods_price, price));
            }
            if (!TextUtils.isEmpty(url)) {
                text.append(text.length() > 0 ? "\n" : "").append(url);
            }
        } catch (Exception e) {
            // Input that does not parse as JSON is logged and produces no message.
            NLogger.t(TAG).e("商品信息不是 JSON: %s", goodsInfo);
            return;
        }
        // When name, price and url are all empty, no system message is sent.
        if (text.length() > 0) {
            NSDKMsgUtils.getInstance().sendSystemMsg(NMsg.type_goodsInfo, text.toString());
        }
    }

    @Override
    public void onNotifyInviteEvaluate(final String converId) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyInviteEvaluate(converId);
            }
        });
    }

    /**
     * 会话信息：(客服名, 客服状态, 是否允许新会话)。状态 -1 请求中，0/5 离线，1 在线
     */
    @Override
    public void onNotifyConversationInfo(final String showName, final int status, int newconver) {
        // The name and status go to the service-agent status view on every call; the conversation
        // status goes on only once known, that is, when it is not -1.
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.vOnNotifyKefuStatus(showName, status);
                if (status != -1) {
                    v.vOnNotifyConverStatus(status);
                }
            }
        });
    }

    /* ---------------- 视频聊天 ---------------- */

    /** 对方对视频邀请的回应：2 接受，3 拒绝 */
    @Override
    public void onChatVideoResult(int operation, final String description) {
        // Acceptance (2) sends 1 to CHAT_VIDEO observers and shows the starting hint. Refusal (3)
        // sends 4 with the description. Any other value is ignored.
        if (operation == 2) {
            ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO).setMsg(1);
            ui(new UiTask() {
                @Override
                public void run(ChatActivity v) {
                    v.showVideoHint(v.getString(R.string.xn_toast_chat_video_staring));
                }
            });
        } else if (operation == 3) {
            ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO).setMsg(4, description);
        }
    }

    @Override
    public void onUserLeave(String uid, String description) {
        // Observers are notified synchronously on the calling thread; hiding the hint is posted to
        // the main thread.
        ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO).setMsg(5);
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                v.hideVideoHint();
            }
        });
    }

    /** 客服发起视频：打开接听页 */
    @Override
    public void onStartChatVideo(int operation, final String description) {
        ui(new UiTask() {
            @Override
            public void run(ChatActivity v) {
                // globalUtil is read on the main thread when the task runs. If it is missing, the
                // answer page receives an empty conversation id.
                GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                VideoWaitingActivity.startActivity(v, VideoWaitingActivity.ACTIVITY_TYPE_ANSWER,
                        globalUtil == null ? "" : globalUtil.converId, description);
            }
        });
    }
}
