/*
 * Acts as the singleton hub between the app's UI callbacks and the IM connection, for both the
 * visitor side (clientType 2, set by init) and the waiter side (clientType 1, set by init4app).
 * Outgoing requests are built as BaseMsg subclasses and go through send2IM, which wraps them with
 * getDocMsg and publishes them through NIMManager. Incoming JSON arrives in receiveMessage and is
 * routed by its method code to NConverCoreListener or NWaiterListener. Two shared flags,
 * imConnectionAvailable and isConversationAvailable, decide whether a message is sent now or held
 * in sendingMsgList until recieveConversationInfo flushes it. GlobalTimer runs three tasks: a
 * background/foreground check, a conversation-expiry check (ConverRunnable) and a delayed
 * predict-message send. init or init4app must succeed first, because most methods need the
 * GlobalUtil and site id they set up.
 */
package cn.lorrolor.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.cManager.ConversationInfo;
import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.MsgUtils;
import cn.lorrolor.conversation.msgutil.NMsgCode;
import cn.lorrolor.conversation.receive.RemoteNotifyConversationInformation;
import cn.lorrolor.conversation.receive.RemoteNotifyConversationList;
import cn.lorrolor.conversation.receive.RemoteNotifyConversationMemberInfo;
import cn.lorrolor.conversation.receive.RemoteNotifyConversationTerminated;
import cn.lorrolor.conversation.receive.RemoteNotifyCooperate;
import cn.lorrolor.conversation.receive.RemoteNotifyCooperateResult;
import cn.lorrolor.conversation.receive.RemoteNotifyGetGroupListResult;
import cn.lorrolor.conversation.receive.RemoteNotifyGetGroupUsersResult;
import cn.lorrolor.conversation.receive.RemoteNotifyInviteConversationEvaluation;
import cn.lorrolor.conversation.receive.RemoteNotifyOnPredictMessage;
import cn.lorrolor.conversation.receive.RemoteNotifyPendingConversation;
import cn.lorrolor.conversation.receive.RemoteNotifyQueueInformation;
import cn.lorrolor.conversation.receive.RemoteNotifyRobotSwitchArtiFail;
import cn.lorrolor.conversation.receive.RemoteNotifySendMessage;
import cn.lorrolor.conversation.receive.RemoteNotifySystemMessage;
import cn.lorrolor.conversation.receive.RemoteNotifyUserHistoryConversations;
import cn.lorrolor.conversation.receive.RemoteNotifyUserInformation;
import cn.lorrolor.conversation.receive.RemoteReceiveSendMessage;
import cn.lorrolor.conversation.restful.NRestfulManager;
import cn.lorrolor.conversation.restful.templateid.TemplateIdInfo;
import cn.lorrolor.conversation.send.NConversationAssociate;
import cn.lorrolor.conversation.send.NConversationAssociateSendResult;
import cn.lorrolor.conversation.send.RemoteCallBackStreamMedia;
import cn.lorrolor.conversation.send.RemoteChangeUserStatus;
import cn.lorrolor.conversation.send.RemoteEnterConversation;
import cn.lorrolor.conversation.send.RemoteEvaluationConversion;
import cn.lorrolor.conversation.send.RemoteExitConversation;
import cn.lorrolor.conversation.send.RemoteExitQueue;
import cn.lorrolor.conversation.send.RemoteGetPendingConversation;
import cn.lorrolor.conversation.send.RemoteGetUser;
import cn.lorrolor.conversation.send.RemoteGetUserConversation;
import cn.lorrolor.conversation.send.RemoteGetUserHistoryConversions;
import cn.lorrolor.conversation.send.RemoteInviteEvaluationConverstion;
import cn.lorrolor.conversation.send.RemoteJoinConversation;
import cn.lorrolor.conversation.send.RemoteLeaveConversation;
import cn.lorrolor.conversation.send.RemoteLeaveStreamMedia;
import cn.lorrolor.conversation.send.RemoteOnPredictMessage;
import cn.lorrolor.conversation.send.RemoteRequestChat;
import cn.lorrolor.conversation.send.RemoteRobotSwitchArtificial;
import cn.lorrolor.conversation.send.RemoteSendMessage;
import cn.lorrolor.conversation.send.RemoteStreamMedia;
import cn.lorrolor.conversation.send.RemoteSummaryConversation;
import cn.lorrolor.dbcenter.NDbManger;
import cn.lorrolor.dbcenter.configdb.NtConfigDbHelper;
import cn.lorrolor.filecenter.NtUploadFileManager;
import cn.lorrolor.goods.GoodsInfoManager;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.imcloud.NIMManager;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.manager.inf.outer.LorrolorGetTemplateIdsCallbak;
import cn.lorrolor.manager.io.NANRErrorListener;
import cn.lorrolor.manager.io.NConverCoreListener;
import cn.lorrolor.manager.io.NWaiterListener;
import cn.lorrolor.manager.io.OnIMCallback;
import cn.lorrolor.manager.io.OnNSDKListener;
import cn.lorrolor.network.imInf.utils.GlobalTimer;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.push.IPushManager;
import cn.lorrolor.push.PushManagerFactory;
import cn.lorrolor.servercenter.NServersManager;
import cn.lorrolor.settings.SettingsManager;
import cn.lorrolor.settings.WaiterSettingManager;
import cn.lorrolor.trailcollector.TrailCollector;
import cn.lorrolor.trailcollector.TrailManager;
import cn.lorrolor.trailcollector.TrailType;
import cn.lorrolor.utils.ANRService;
import cn.lorrolor.utils.LifecycleHandler;
import cn.lorrolor.utils.base.GlobalConfig;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.videochat.VideoChatProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NSDK的核心类
 */
public class SDKCoreManager implements OnNSDKListener, OnIMCallback {

    /**
     * Created lazily by getInstance; destroyNSDK sets it back to null, so the next getInstance
     * builds a new manager that registers itself again as an IM callback.
     */
    private static SDKCoreManager manager = null;

    /**
     * Compared with bgCount * 2000 in activeRun. The counter stops growing at 61 (61 * 2000 =
     * 122000 > 120000), so at one tick every 2 s the IM is cut after about 122 s in the
     * background.
     */
    private static final int activeTimeout = 2 * 60 * 1000;            //后台等待时间

    /**
     * Every routed branch in receiveMessage runs inside a non-null check of this field. While it
     * is null, incoming messages therefore change no conversation state either, apart from the
     * waiter listener forwarding.
     */
    private NConverCoreListener callbackListener = null;
    private NWaiterListener waiterListener;                                 //客服端接受后台消息的监听器
    /**
     * Non-null only while the expiry check is scheduled. checkCoversationTimeout schedules it only
     * when this is null, and ConverRunnable resets it to null when it unschedules itself.
     */
    private ConverRunnable cRun;
    /**
     * Messages held back while IM or the conversation is unavailable. saveUnsendMsg skips a
     * duplicate messageid, and recieveConversationInfo sends and then clears the whole list.
     */
    private List<BaseMsg> sendingMsgList = new ArrayList<BaseMsg>(); //多条消息发送
    /**
     * Written by onLoginStatus (true only for status 10) and by logout; read as the gate for
     * nearly every send.
     */
    private boolean imConnectionAvailable = false;         //IM连接状态
    /**
     * Set true by recieveConversationInfo and by member or user-status notices carrying status 1;
     * set false on leave, exit, termination, login and logout.
     */
    private boolean isConversationAvailable = false;       //待客云的连接状态
    /**
     * One shared instance: each predicMsg call overwrites its text, so when it fires it sends the
     * most recently typed text.
     */
    private PredictRunnable predictRun = new PredictRunnable();

    private boolean isRequestingChat;                        //正在请求客服
    /**
     * Works with isRequestingChat as a 5-second guard in requestChat, so a stuck request flag does
     * not block new chat requests for ever.
     */
    private long lastRequestchatTime;

    private NANRErrorListener anr = null;

    /**
     * Idle limit in milliseconds: ConverRunnable expires a conversation once the time since its
     * lastMsgTime exceeds this.
     */
    private int conversationTimeout = 10 * 60 * 1000;     //会话关闭的默认时间   10*60*1000毫秒

    /**
     * Set by sendMsg when IM is down. onLoginStatus consumes it on status 10 and issues a single
     * requestChat(8) after the connection comes up.
     */
    private boolean isRequestchat = false;                //请求过客服

    /**
     * Lets sendMsg send enterConversation once per change of the visitor chat status, instead of
     * once per message.
     */
    private int lastVistorStatus;                      //用户上次状态

    /**
     * The last conversation-information string passed to recieveConversationInfo.
     */
    private String lastConversationInfo;               //上次会话内容

    /**
     * One NConversationManager per site id, created on demand by getConversationManager and
     * emptied by clearLastUserConversation.
     */
    private Map<String, NConversationManager> nConversationManagerMap = new ConcurrentHashMap<>();  //key:siteid:    value:NConversationManager

    /**
     * Marks a switch-to-human request that could not go out because no conversation existed;
     * recieveConversationInfo clears it and calls sendRobotSwitchArtificial again.
     */
    private boolean isRobotSwitchArtificial = false;

    private long lastSendLeaveConversation = 0;        //上一次发送离开会话

    private boolean isLeaveConversation = true;           //是否正离开客服

    /**
     * Decides what login's worker does with the IM link: true (set by autoLoginIM) connects it and
     * resets the flag; false disconnects it.
     */
    private boolean isAntoLogin = false;

    /**
     * The last user id that login accepted. A repeat of the same id reports 11004 to the callback
     * but still continues the login steps.
     */
    String lastuserid = null;

    /**
     * Static, so the 100 ms auto-login throttle is shared by every instance. It starts at 0, so
     * the first call always passes.
     */
    private static long sLastAutoLoginTimeMillis;

    /**
     * Keyed by TrailType, so a later trail of the same type replaces an earlier unsent one.
     * requestChat uploads these again and then clears the map.
     */
    private Map<TrailType, TrailCollector[]> unSendTrailMap = new ConcurrentHashMap<>();              //未发送过的轨迹

    /**
     * Set when the background check cut the IM link; on return to the foreground it is the
     * condition for reconnecting.
     */
    private boolean backgroundFlag = false;                //后台状态

    /**
     * The ntid of the previous successful login. When the ntid changes, login asks the push
     * manager to remove the device status registered for the old one.
     */
    private String lastNtId;                            //上一个ntid

    private int bgCount = 0;                            //后台计数

    /**
     * The one background-check task scheduled on GlobalTimer; checkProgressActives replaces it and
     * destroyNSDK removes it.
     */
    private Runnable activeRun;                         //后台轮训任务

    private SDKCoreManager() {
        // Registering here lets onLoginStatus and onSendMsgStatus reach this manager as soon as
        // the instance exists.
        NIMManager.getInstance().addIMCallback(this);
    }

    public void updateTime() {
        // Refreshes the server map on a pool thread; the map returned by getServer is not used
        // here.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                getServer("更新服务器时间");
            }
        });
    }

    /**
     * 获得SDKCoreManager的单例
     *
     * @return SDKCoreManager - SDKCoreManager的单例
     */
    public static SDKCoreManager getInstance() {
        // First call creates the instance; after destroyNSDK has nulled the field, the next call
        // creates a new one.
        if (manager == null) {
            manager = new SDKCoreManager();
        }
        return manager;
    }

    /**
     * A visitor message is sent only when both the IM link and the conversation are up; otherwise
     * it is queued and those links are requested so that recieveConversationInfo can flush it
     * later. Returns without doing anything when there is no GlobalUtil. All of the work runs on a
     * pool thread.
     */
    public void sendMsg(final int msgType, final String msg, final int userType, final String msgId, final String converID, final String fromUser) {
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            //开始生产待发送的消息
            final RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId);
            NtThreadPools.getInstance().getThread().execute(new Runnable() {
                @Override
                public void run() {
                    NLogger.t("发送消息").i("IM连接状态: %s; 待客云状态: %s", imConnectionAvailable, isConversationAvailable);
                    // Besides reconnecting, this arms isRequestchat so that onLoginStatus asks for
                    // an agent once the IM reports status 10. In the usual case this message then
                    // falls through to the queue below.
                    if (!imConnectionAvailable) {   //IM连接不可用
                        isRequestchat = true;
                        autoLoginIM(3);
                    }

                    // Visitor case with IM up but no conversation: ask for an agent (requestChat's
                    // 5 s guard limits repeats). The message itself goes to the queue because
                    // isConversationAvailable is still false here.
                    if (globalUtil.clientType == 2 && imConnectionAvailable && !isConversationAvailable) {   //待客云连接不可用
                        NLogger.t("发送消息").i("待客云状态不可用, 准备请求客服");
                        requestChat(1);
                    }

                    if (imConnectionAvailable && isConversationAvailable) {    //IM、待客云全部可用时
                        int visitor_chatStatus = getConversationManager().visitor_chatStatus;

                        // Example: the status moves from 1 to 0, so enterConversation is sent once
                        // and 0 is remembered; the next message with status 0 does not send it
                        // again.
                        if (visitor_chatStatus != 1 && lastVistorStatus != visitor_chatStatus) {
                            lastVistorStatus = visitor_chatStatus;
                            enterConversation(globalUtil.converId);
                        }

                        String savemsg = sendMsg.getMsg4DB();
                        // The database copy is built before publishing, and it is stored only when
                        // the sender is the current ntid, so messages sent on behalf of someone
                        // else are published without being stored.
                        send2IM(sendMsg, msgId);
                        if (!TextUtils.isEmpty(savemsg) && getNtid().equals(fromUser)) {
                            saveMsg2DB(savemsg);   //发送自己的消息才存本地
                        }

                        if (globalUtil.clientType == 2 && !TextUtils.isEmpty(globalUtil.converId)) {   //如果有会话Id, 更新会话最后一条消息的发送时间
                            ConversationInfo conversationInfo = getConversationManager().getConversationInfo(globalUtil.converId);
                            if (conversationInfo != null) {
                                // This timestamp is what ConverRunnable measures the 10-minute
                                // idle limit against; checkCoversationTimeout starts that check if
                                // it is not already running.
                                conversationInfo.setLastMsgTime(System.currentTimeMillis());   //记录最后一条消息发送的时间
                                checkCoversationTimeout();
                            }

                        }

                    } else {
                        // Duplicates by messageid are dropped inside saveUnsendMsg.
                        saveUnsendMsg(sendMsg);
                    }
                }
            });
        }
    }


    /**
     * Stores a message locally without sending it and without checking who sent it; an empty
     * database form is skipped.
     */
    public void saveMsg(int msgType, String msg, int userType, String msgId, String converID, String templeteId) {
        RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId, templeteId);
        String savemsg = sendMsg.getMsg4DB();
        if (!TextUtils.isEmpty(savemsg)) {
            saveMsg2DB(savemsg);   //发送自己的消息才存本地
        }
    }

    /**
     * Same as the six-argument saveMsg, but it stores only when userId equals the current
     * account's user id.
     */
    public void saveMsg(int msgType, String msg, int userType, String msgId, String converID, String templeteId, String userId) {
        if (getUserId().equals(userId)) {
            RemoteSendMessage sendMsg = new RemoteSendMessage(converID, msgType, msg, userType, msgId, templeteId);
            String savemsg = sendMsg.getMsg4DB();
            if (!TextUtils.isEmpty(savemsg)) {
                saveMsg2DB(savemsg);   //发送自己的消息才存本地
            }
        }
    }

    /**
     * Blocks the caller until NtUploadFileManager returns, and returns its result unchanged.
     */
    public String uploadFile(String path, NtUploadFileManager.FileType type) {   //同步
        return NtUploadFileManager.getInstance().upLoadFile(path, type);
    }

    /**
     * Returns null when no site id is set. Callers in this class use the result without a null
     * check, so the site id must be set first. Otherwise it creates the site's manager on first
     * use and keeps it in the map.
     */
    public NConversationManager getConversationManager() {
        NConversationManager nConversationManager;
        String siteid = GlobalUtilFactory.siteId;
        if (TextUtils.isEmpty(siteid)) {
            nConversationManager = null;
        } else {
            nConversationManager = nConversationManagerMap.get(siteid);
            if (nConversationManager == null) {
                nConversationManager = new NConversationManager();
                nConversationManagerMap.put(siteid, nConversationManager);
            }
        }
        return nConversationManager;
    }


    public void changeUserStatus(int status) {
        NLogger.i("用户改变状态 : " + status);
        // Sent without checking the connection flags; send2IM drops it only when there is no
        // network.
        RemoteChangeUserStatus changeStatus = new RemoteChangeUserStatus(status);
        send2IM(changeStatus);
    }

    public void exitConversation(String converId) {  //用户主动退出会话
        // The flag is cleared before sending, so a second call is a no-op until a new conversation
        // becomes available.
        if (isConversationAvailable) {
            isConversationAvailable = false;
            RemoteExitConversation exitConversation = new RemoteExitConversation(converId);
            send2IM(exitConversation);
        }
    }

    public void exitQueue(int headto) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            NLogger.t("发送消息").i("用户退出排队,templateid: " + globalUtil.templateId + "   headto = " + headto);
            // Needs a GlobalUtil; headto is passed to RemoteExitQueue unchanged.
            RemoteExitQueue exitQueue = new RemoteExitQueue(headto);
            send2IM(exitQueue);
        }
    }

    public void sendRobotSwitchArtificial(String converid, String customerId, String templateId) {
        NLogger.t("发送消息-转人工")
                .i("发送转人工请求converId：%s；访客Id：%s；templateId：%s",
                        converid, customerId, templateId);
        // With no conversation or no converid, the request is remembered and an agent is
        // requested; recieveConversationInfo replays it with the new converId.
        if (isConversationAvailable == false || TextUtils.isEmpty(converid)) {
            isRobotSwitchArtificial = true;
            requestChat(2);
        } else {
            RemoteRobotSwitchArtificial result = new RemoteRobotSwitchArtificial(converid, customerId, templateId);
            send2IM(result);
        }
    }

    public void leaveConversation(String converId) {    //离开某一会话
        // The leave request is sent only while both links are up. The cleanup below runs in every
        // case: it clears the pending-request flag and, for the current conversation, clears
        // converId and tells the UI.
        if (imConnectionAvailable && isConversationAvailable) {
            NLogger.t("离开会话").i("离开会话converId: %s", converId);
            isConversationAvailable = false;
            isLeaveConversation = true;
            RemoteLeaveConversation leaveConversation = new RemoteLeaveConversation(converId);
            send2IM(leaveConversation);
        }
        isRequestingChat = false;
        // Only a leave for the current conversation clears GlobalUtil.converId and fires
        // onConversationLeaved; leaving some other converId does neither.
        if (!TextUtils.isEmpty(converId) && converId.equals(GlobalUtilFactory.getGlobalUtil().converId)) {
            GlobalUtilFactory.getGlobalUtil().converId = null;
            if (callbackListener != null) {
                callbackListener.onConversationLeaved();
            }
        }
    }

    public void joinConversation(String converId, int joinType) {   //加入某一会话
        NLogger.t("加入会话").i("加入会话请求的converId: %s；joinType：%s", converId, joinType);
        // Sent only while both the IM link and the conversation are available.
        if (imConnectionAvailable && isConversationAvailable) {
            isConversationAvailable = true;
            RemoteJoinConversation joinConversation = new RemoteJoinConversation(converId, joinType);
            send2IM(joinConversation);
        }

    }

    public void enterConversation(String converId) {
        NLogger.t("加入会话").i("加入会话请求的converId: %s", converId);
        // Also called from sendMsg when the visitor chat status changes; nothing is sent unless
        // both links are up.
        if (imConnectionAvailable && isConversationAvailable) {
            RemoteEnterConversation enterConversation = new RemoteEnterConversation(converId);
            send2IM(enterConversation);
        }
    }


    public void remoteStreamMedia(String converid, int tasktype, String description) {
        if (imConnectionAvailable && isConversationAvailable) {
            // A new task id is derived from tasktype and kept in GlobalUtil, so the later callback
            // and leave messages for this video task reuse it. Incoming stream-media notices
            // overwrite it with the server's taskid.
            GlobalUtilFactory.getGlobalUtil().videoTaskId = GlobalUtilFactory.getGlobalUtil().getVideoTaskId(tasktype);
            RemoteStreamMedia remoteStreamMedia = new RemoteStreamMedia(converid, GlobalUtilFactory.getGlobalUtil().videoTaskId, tasktype, description);
            send2IM(remoteStreamMedia);
        }
    }

    public void remoteCallBackStreamMedia(String converid, int operation, String description) {
        // Uses whatever videoTaskId was last stored by remoteStreamMedia or by an incoming notice;
        // there is no connection check.
        RemoteCallBackStreamMedia remoteStreamMedia = new RemoteCallBackStreamMedia(converid, GlobalUtilFactory.getGlobalUtil().videoTaskId, operation, description);
        send2IM(remoteStreamMedia);
    }

    public void remoteLeaveStreamMedia(String converid, String description, long time) {
        RemoteLeaveStreamMedia remoteStreamMedia = new RemoteLeaveStreamMedia(converid, GlobalUtilFactory.getGlobalUtil().videoTaskId, description, time);
        send2IM(remoteStreamMedia);
    }

    public void predicMsg(String msg) {
        // The send is delayed by 3 s through GlobalTimer; PredictRunnable removes itself after
        // running so that it fires once.
        if (imConnectionAvailable && isConversationAvailable) {
            predictRun.setMsg(msg);
            GlobalTimer.getInstance().addRunable(predictRun, 3 * 1000);
        }
    }

    public void getUser() {
        RemoteGetUser getUser = new RemoteGetUser();
        send2IM(getUser);
    }

    public void getUserConversation(String target) {
        RemoteGetUserConversation getUserList = new RemoteGetUserConversation(target);
        send2IM(getUserList);
    }

    /**
     * rp, page and callbackid are passed through unchanged; the reply arrives later in
     * receiveMessage as a user-history-conversations notice.
     */
    public void getUserHistoryConversions(int rp, int page, String callbackid) {
        RemoteGetUserHistoryConversions history = new RemoteGetUserHistoryConversions(rp, page, callbackid);
        send2IM(history);
    }

    /**
     * Runs on a pool thread, so the caller does not wait for the settings request.
     */
    public void getWaiterWindowFunction(final String appkey) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                WaiterSettingManager.getInstance().getChatWindowSettings(appkey);
            }
        });
    }

    /**
     * 获取消息并解析
     *
     * @param infoStr 后台发来的消息
     */
    public void receiveMessage(String infoStr) {   //访客端：接收的消息都在这个函数里处理
        // Routes one raw JSON message from the IM. The waiter listener gets the raw string first,
        // for clientType 1. Everything else is decoded only when a UI listener is set, and is
        // chosen by the top-level "m" code; a missing code reads as -1 and falls through to the
        // head-based check at the end. Any exception is printed and swallowed, so a malformed
        // message ends only its own handling.
        NLogger.t("接收消息core层").json(infoStr);
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            if (globalUtil.clientType == 1 && waiterListener != null) {
                waiterListener.onReceiveMsg(infoStr);
            }

            if (callbackListener != null) {
                try {
                    JSONObject njso = new JSONObject(infoStr);
                    int method = njso.optInt("m", -1);
                    if (method == NMsgCode.remoteNotifySendMessage) {  //接收消息
                        RemoteNotifySendMessage receiveMsg = new RemoteNotifySendMessage(njso, false);
                        String str = receiveMsg.parseSendMessageJson();
                        if (!TextUtils.isEmpty(str)) {
                            if (callbackListener != null) {
                                callbackListener.onReceiveMsg(str);
                            }

                            // Messages with sys 1, 2 or 5 are still passed to the UI but are not
                            // stored and do not start the idle check.
                            if (receiveMsg.sys != 1 && receiveMsg.sys != 2 && receiveMsg.sys != 5) {
                                if (NDbManger.getInstance().getNDBHelper() != null) {
                                    NDbManger.getInstance().getNDBHelper().saveMsg(str);
                                }
                                checkCoversationTimeout();   //发送或者接收到后台消息，记录最后一条信息时间
                            }
                        }

                    } else if (method == NMsgCode.remoteNotifyConversationInformation) {   //接收会话信息
                        String str = new RemoteNotifyConversationInformation(njso).parseConversationInformationJson();
                        // A conversation-information notice ends the pending agent request before
                        // recieveConversationInfo runs.
                        isRequestingChat = false;
                        recieveConversationInfo(str);

                    } else if (method == NMsgCode.remoteNotifyConversationList) {  //接收会话列表
                        String str = new RemoteNotifyConversationList(njso).parseConversationListJson();
                        if (callbackListener != null) {
                            callbackListener.onConversationList(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyConversationMemberInfo) { //接收成员信息
                        String str = new RemoteNotifyConversationMemberInfo(njso).parseConversationMemberInfoJson();
                        if (callbackListener != null) {
                            callbackListener.onConversationMemberInfo(str);
                            // The string from the parser is parsed again to read body.member. For
                            // a visitor client, member types 1 and 3 set conversation availability
                            // from chatstatus (1 means available); any other status also clears
                            // converId.
                            JSONObject json = new JSONObject(str);
                            JSONObject json1 = json.getJSONObject("body");

                            json1.optString("converid", "");
                            JSONObject jso = json1.getJSONObject("member");   //body=>member
                            int chatstatus = jso.optInt("chatstatus");
                            int type = jso.optInt("type");

                            if (GlobalUtilFactory.getGlobalUtil().clientType == 2 && (type == 1 || type == 3)) {//访客客户端
                                isConversationAvailable = chatstatus == 1;
                                if (!isConversationAvailable) {
                                    GlobalUtilFactory.getGlobalUtil().converId = null;
                                }
                            } else if (GlobalUtilFactory.getGlobalUtil().clientType == 2 && type == 2) { //客服客户端

                            }

                        }
                    } else if (method == NMsgCode.remoteNotifyConversationTerminated) {  //接收会话终止
                        String str = new RemoteNotifyConversationTerminated(njso).parseConversationTerminatedParse();
                        if (callbackListener != null) {
                            callbackListener.onConversationTerminated(str);
                        }
                        // Termination clears both the flag and converId, so the next sendMsg
                        // queues its message and requests a new agent.
                        isConversationAvailable = false;
                        GlobalUtilFactory.getGlobalUtil().converId = null;
                    } else if (method == NMsgCode.remoteNotifyOnPredictMessage) { //接收预测消息
                        String str = new RemoteNotifyOnPredictMessage(njso).parsePredictMessageJson();
                        if (callbackListener != null) {
                            callbackListener.onPredictMessage(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyQueueInformation) {  //接收排队信息
                        String str = new RemoteNotifyQueueInformation(njso).parseQueueInformationJson();
                        if (callbackListener != null) {
                            callbackListener.onQueueInformation(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyUserInformation) {   //接收用户改变状态后的详细信息
                        String str = new RemoteNotifyUserInformation(njso).parseUserInformationJson();
                        if (callbackListener != null) {
                            callbackListener.onUserInformation(str);
                            JSONObject json = new JSONObject(str);
                            JSONObject body = json.getJSONObject("body");
                            int status = body.optInt("status", -1);
                            // type defaults to 1 when missing, so a notice without a type updates
                            // the visitor's availability; status defaults to -1, which counts as
                            // unavailable.
                            int type = body.optInt("type", 1);
                            if (globalUtil.clientType == 2 && type == 1) {
                                isConversationAvailable = status == 1;
                                if (!isConversationAvailable) {
                                    GlobalUtilFactory.getGlobalUtil().converId = null;
                                }
                            }
                        }
                    } else if (method == NMsgCode.remoteNotifyInviteConversationEvaluation) {
                        String str = new RemoteNotifyInviteConversationEvaluation(njso).parseQueueInformationJson();
                        if (callbackListener != null) {
                            callbackListener.onInviteConversationEvaluation(str);
                        }
                    } else if (method == NMsgCode.remoteNotifySystemMessage) {
                        String str = new RemoteNotifySystemMessage(njso).parseSystemInformationJson();
                        if (callbackListener != null) {
                            callbackListener.onSystemMessage(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyUserHistoryConversations) {
                        String str = new RemoteNotifyUserHistoryConversations(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onUserHistoryConversations(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyGetGroupListResult) {   //客服登录的信息
                        String str = new RemoteNotifyGetGroupListResult(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onGetGroupListResult(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyGetGroupUsersResult) {
                        String str = new RemoteNotifyGetGroupUsersResult(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onGetGroupUsersResult(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyCooperate) {
                        String str = new RemoteNotifyCooperate(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onConversationCooperate(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyCooperateResult) {
                        String str = new RemoteNotifyCooperateResult(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onConversationCooperateResult(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyPendingConversation) {
                        // Pending-conversation results are delivered through the same
                        // onConversationCooperateResult callback as cooperate results.
                        String str = new RemoteNotifyPendingConversation(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onConversationCooperateResult(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyRobotSwitchArtiFail) {
                        String str = new RemoteNotifyRobotSwitchArtiFail(njso).parseJson();
                        if (callbackListener != null) {
                            callbackListener.onRobotSwitchResult(str);
                        }
                    } else if (method == NMsgCode.remoteNotifyStreamMedia) {
                        JSONObject body = njso.getJSONObject("body");
                        String description = body.optString("description");
                        int tasktype = body.optInt("tasktype");
                        // Keeps the server's taskid so that remoteCallBackStreamMedia and
                        // remoteLeaveStreamMedia refer to the same video task.
                        GlobalUtilFactory.getGlobalUtil().videoTaskId = body.optString("taskid");
                        if (callbackListener != null) {
                            callbackListener.onNotifyChatVideo(tasktype, description);
                        }
                    } else if (method == NMsgCode.remoteNotifyCallBackStreamMedia) {
                        JSONObject body = njso.getJSONObject("body");
                        String description = body.optString("description");
                        GlobalUtilFactory.getGlobalUtil().videoTaskId = body.optString("taskid");
                        int operation = body.optInt("operation");
                        if (callbackListener != null) {
                            callbackListener.onChatVideoResult(operation, description);
                        }
                    } else if (method == NMsgCode.remoteNotifyLeaveStreamMedia) {
                        JSONObject body = njso.getJSONObject("body");
                        String description = body.optString("description");
                        String userid = body.optString("userid");
                        GlobalUtilFactory.getGlobalUtil().videoTaskId = body.optString("taskid");
                        int operation = body.optInt("operation");
                        if (callbackListener != null) {
                            callbackListener.onChatVideoLeave(userid, description);
                        }
                    } else {
                        // Fallback for messages without a known top-level code: only a head.m
                        // equal to remoteSendMessage is handled, by parsing its body as a sent
                        // message and passing it to onReceiveMsg; all other messages are ignored.
                        JSONObject json = new JSONObject(infoStr);
                        if (json.has("head")) {
                            JSONObject head = json.optJSONObject("head");
                            int m = head.optInt("m");
                            if (m == NMsgCode.remoteSendMessage) {
                                JSONObject body = json.optJSONObject("body");
                                String str = new RemoteReceiveSendMessage().parseSendMessageJson(body);
                                if (callbackListener != null) {
                                    callbackListener.onReceiveMsg(str);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }


    /**
     * Handles a successful agent request. It notifies the UI, starts the idle check for visitors,
     * flushes the held messages, replays a pending switch-to-human request, and only at the end
     * marks the conversation available. The flush runs only while the flag is still false, so it
     * happens before the final assignment; when the flag is already true, the queue stays as it
     * is.
     */
    public void recieveConversationInfo(String str) {  //请求客服成功
        lastConversationInfo = str;
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (callbackListener != null) {
            callbackListener.onConversationInformation(str);
        }

        if (globalUtil.clientType == 2) {
            checkCoversationTimeout();
        }

        if (sendingMsgList != null && sendingMsgList.size() != 0 && !isConversationAvailable) {
            for (BaseMsg msg : sendingMsgList) {          //向后台发送未发送的消息
                // Example: two queued messages with no converid both take the current converId,
                // are stored, are published under their own messageid, and then the list is
                // cleared.
                if (TextUtils.isEmpty(msg.converid)) {
                    msg.converid = globalUtil.converId;
                }
                saveMsg2DB(msg.getMsg4DB());
                send2IM(msg, msg.messageid);
            }
            sendingMsgList.clear();
        }

        NLogger.i("会话超时断开以后, 如果发送的是转人工,需要重新发送 " + isRobotSwitchArtificial);
        if (isRobotSwitchArtificial) {
            isRobotSwitchArtificial = false;
            sendRobotSwitchArtificial(globalUtil.converId, getNtid(),
                    globalUtil.templateId);
        }

        isConversationAvailable = true;
    }


    public void setNSDKCoreListener(NConverCoreListener chatListener) {
        // Passing null is only logged and keeps the old listener; use removeListener to clear it.
        if (chatListener != null) {
            NLogger.i("设置UI的callback: %s", chatListener.getClass().getName());
            this.callbackListener = chatListener;
        } else {
            NLogger.i("设置UI的callback为空");
        }
    }


    /**
     * Returns 203 at once, and reports failed(203), when context or config is null or
     * GlobalUtilFactory.init fails. Otherwise it returns 0 before the pool task has run, and
     * success is reported from that task. Exceptions thrown on the calling thread are swallowed
     * and 0 is still returned.
     */
    @Override
    public int init(final Context context, final GlobalConfig config, final LorrolorCoreCallback result) {
        int i = 203;
        try {
            GlobalUtilFactory.appStatus = 1;
            if (context == null || config == null) {
                if (result != null) {
                    result.failed(203);
                }
                return i;
            }
            GlobalUtilFactory.appContext = context.getApplicationContext();

            boolean init = GlobalUtilFactory.init(config);
            if (init == false) {
                if (result != null) {
                    result.failed(203);
                }
                return i;
            }

            NtThreadPools.getInstance().getThread().execute(new Runnable() {
                @Override
                public void run() {

                    ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(LifecycleHandler.get());
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(LifecycleHandler.get());

                    // Stored in the "sdkParamData" config table so that the values survive a
                    // restart.
                    saveConfig("SITE_ID", config.siteId, "sdkParamData");
                    saveConfig("SERVER_HEADER", config.serverHeader, "sdkParamData");
                    IPushManager pushManager = PushManagerFactory.getInstance();
                    if (pushManager != null) {
                        NIMManager.getInstance().addIMCallback(pushManager);
                        pushManager.initPush(context);
                        pushManager.queryAppSecret(GlobalUtilFactory.siteId);
                    }

                    GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                    if (globalUtil != null) {
                        // This path always sets the visitor type (2); init4app sets the waiter
                        // type (1).
                        globalUtil.clientType = 2;
                        checkProgressActives();
                        globalUtil.createFileDirs(globalUtil.picdir, globalUtil.picthumbdir, globalUtil.audiodir, globalUtil.filedir, globalUtil.videodir);

                        // When a stored account exists, init logs it in again. The success
                        // callback fires right after login is scheduled, not after the login has
                        // finished.
                        JSONObject loginUserInfo = getLoginUserInfo(GlobalUtilFactory.siteId);
                        if (loginUserInfo != null) {
                            NLogger.t("sdk初始化").i("获取已存账号信息 : %s", loginUserInfo);

                            String uname = loginUserInfo.optString("uname");
                            String userId = loginUserInfo.optString("userId");
                            getServer("sdk初始化");
                            login(userId, uname, null);
                            NLogger.t("销毁").i("AutoLogin 连接了IM000bbbbbbbbbb");

                            if (result != null) {
                                result.successed();
                            }
                        } else {
                            //首次初始化,没有已登录账号调用成功回调
                            if (result != null) {
                                result.successed();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Example: calls at 0 ms and at 50 ms, so the second is skipped; a call at 150 ms passes and
     * moves the timestamp. Synchronized, so concurrent callers cannot both pass within the same
     * window.
     */
    private static synchronized boolean isAutoLoginTooFrequently() {     //控制自动登录，最快100毫秒一次
        long now = System.currentTimeMillis();
        boolean tooFrequently;

        if (now - sLastAutoLoginTimeMillis > 100) {
            sLastAutoLoginTimeMillis = now;
            tooFrequently = false;
        } else {
            tooFrequently = true;
        }
        return tooFrequently;
    }

    /**
     * Does nothing when throttled or when the network is down. For visitors it logs in with the
     * in-memory user id, falling back to the stored account; with neither, userId stays empty or
     * null and login treats it as "". Setting isAntoLogin makes that login connect the IM. The
     * waiter side just initialises the IM.
     */
    public void autoLoginIM(int location) {
        if (!isAutoLoginTooFrequently()) {
            NLogger.t("自动登录").i("autoLoginIM,location:" + location);
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil != null && globalUtil.checkNetState()) {

                isAntoLogin = true;
                if (globalUtil.clientType == 2) {

                    String userId = getUserId();
                    String uname = getUserName();

                    NLogger.t("自动登录").i("autoLoginIM 内存 获取,uname: %s; userId: %s ", uname, userId);
                    if (TextUtils.isEmpty(userId)) {
                        JSONObject loginUserInfo = getLoginUserInfo(GlobalUtilFactory.siteId);
                        if (loginUserInfo != null) {
                            uname = loginUserInfo.optString("uname");
                            userId = loginUserInfo.optString("userId");
                            NLogger.t("自动登录").i("autoLoginIM,uname: %s; userId: %s ", uname, userId);
                        } else {
                            NLogger.t("自动登录").i("autoLoginIM,获取本地用户信息失败  登录游客");
                        }
                    }
                    NLogger.t("销毁").i("AutoLogin 连接了IM000ccccccccc");
                    login(userId, uname, null);
                } else {
                    NIMManager.getInstance().init();
                }
            }

        }
    }

    public boolean checkAPPAlive() {
        boolean appStatus = LifecycleHandler.isApplicationInForeground();  //前后台标记
        return appStatus;
    }

    /**
     * Waiter-side start-up: does nothing unless context and config are non-null and
     * GlobalUtilFactory.init succeeds. It starts ANRService and the background check, then on a
     * pool thread fetches servers and, only when the server map is non-empty, the user source.
     * initSuccess is set before that task has run.
     */
    public void init4app(final Context context, GlobalConfig config) {
        if (context != null && config != null) {
            boolean init = GlobalUtilFactory.init(config);
            if (init) {
                final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                if (globalUtil != null) {
                    GlobalUtilFactory.appStatus = 1;
                    GlobalUtilFactory.appContext = context.getApplicationContext();
                    GlobalUtilFactory.siteId = config.siteId;
                    globalUtil.serverHeader = config.serverHeader;
                    globalUtil.clientType = 1;

                    checkProgressActives();

                    Intent in = new Intent(context, ANRService.class);
                    context.startService(in);

                    NtThreadPools.getInstance().getThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            globalUtil.createFileDirs(globalUtil.picdir, globalUtil.picthumbdir, globalUtil.audiodir, globalUtil.filedir, globalUtil.videodir);
                            if (globalUtil.checkNetState()) {
                                Map<String, String> servermap = getServer("APP初始化");
                                if (servermap != null && servermap.size() != 0) {
                                    XNAccountManager.getInstance().getUsersource();
                                }
                            }
                        }
                    });

                    globalUtil.initSuccess = true;

                }
            }
        }
    }


    @Override
    public int destroyNSDK() {
        NLogger.t("销毁").i("用户调用 destroyNSDK！");
        // The IM is disconnected first; removing cRun then stops the expiry check, so it cannot
        // later disconnect an IM opened by a new init. activeRun is removed as well.
        NIMManager.getInstance().disconnectXNIMCC(); //断开IM连接
        GlobalTimer.getInstance().removeRunable(cRun); //会话过期检查随之停止, 不再断开下一次初始化的IM
        if (activeRun != null) {
            GlobalTimer.getInstance().removeRunable(activeRun);
            activeRun = null;
        }
        XNAccountManager.getInstance().destroyInstance();
        TrailManager.getInstance().destroyInstance();
        NServersManager.getInstance().destroyInstatnce();   //摧毁服务器管理类
        NDbManger.getInstance().destroyInstance();   //摧毁DBManger

        if (PushManagerFactory.getInstance() != null) {
        }
        // Dropping the singleton makes the next getInstance return a new manager with default
        // state; the UI listener set on this instance is not carried over.
        if (manager != null) {
            manager = null;
        }
        return 0;
    }

    public void destroyIMCC() {
        NIMManager.getInstance().disconnectXNIMCC();
    }

    /**
     * Clears the UI callback, which also stops receiveMessage from routing messages.
     */
    @Override
    public void removeListener() {
        NLogger.t("销毁").i("移除UI层的callback");
        if (callbackListener != null) {
            callbackListener = null;
        }
    }

    /**
     * The synchronous return only says whether the work was scheduled: 11006 without a GlobalUtil,
     * 11005 without network (also reported to the callback), 11000 once the worker is queued. The
     * real outcome reaches loginResult from the pool thread. converId is cleared before anything
     * else, so an earlier conversation id is never reused.
     */
    @Override
    public int login(String uid, String uname, final LorrolorCoreCallback loginResult) {
        int i = 11005;
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            i = 11006;
        } else {
            globalUtil.converId = "";
            if (!globalUtil.checkNetState()) {
                if (loginResult != null) {
                    loginResult.failed(11005);
                }
            } else {
                final String userid = uid == null ? "" : uid;
                NtThreadPools.getInstance().getThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        isConversationAvailable = false;
                        // A failed account init is reported only when a callback is given; with no
                        // callback the worker goes on to read the token and ntid.
                        if (!XNAccountManager.getInstance().initNAcc(userid, uname) && loginResult != null) {
                            loginResult.failed(11001);
                        } else {
                            String token = XNAccountManager.getInstance().getToken();
                            String ntid = XNAccountManager.getInstance().getNtid();


                            NLogger.t("登录").i("autoLoginIM  ntid: " + ntid);

                            // A new user id sends a default trail and is remembered. Repeating the
                            // last id reports 11004, but the worker still continues with the
                            // database and IM steps below.
                            if (!userid.equals(lastuserid)) {
                                sendDefaultTrail("登录账号" + userid);
                                lastuserid = userid;
                            } else {
                                if (loginResult != null) {
                                    loginResult.failed(11004);
                                }
                            }

                            NLogger.t("销毁").i("AutoLogin 连接了IM0000000000");

                            // Continues only with a non-empty ntid and a non-empty token that is
                            // not the machine id. The database is named by the user id when
                            // encryption is 0, and by the ntid otherwise.
                            if (!TextUtils.isEmpty(ntid) && !TextUtils.isEmpty(token) && !token.equals(globalUtil.getMachineId())) {
                                NLogger.t("销毁").i("AutoLogin 连接了IM11111111111");
                                String userId = getUserId();
                                if (GlobalUtilFactory.encryption == 0) {
                                    createDB(userId);
                                } else {
                                    createDB(ntid);
                                }
                                NIMManager.getInstance().addIMCallback(SDKCoreManager.this);
                                NLogger.t("销毁").i("AutoLogin 连接了IM22222222222" + isAntoLogin);
                                // Only a login started by autoLoginIM connects the IM here. A
                                // direct login disconnects it, leaving autoLoginIM (for example
                                // from sendMsg) to connect later.
                                if (isAntoLogin) {

                                    NLogger.t("销毁").i("AutoLogin 连接了IM333333333");
                                    NLogger.t("销毁").i("AutoLogin 连接了IM");
                                    isAntoLogin = false;
                                    NIMManager.getInstance().init();
                                } else {
                                    NIMManager.getInstance().disconnectXNIMCC();
                                }

                                globalUtil.initSuccess = true;
                                // Keeps userId and uname, with an empty token, under the site id,
                                // so that init and autoLoginIM can log in again after a restart.
                                saveLoginUserInfo(GlobalUtilFactory.siteId, userid, uname);

                                if (loginResult != null) {
                                    // USER_ID is taken from getUserId() on the account manager,
                                    // not from the uid argument.
                                    saveConfig("USER_ID", userId, "sdkParamData");
                                    saveConfig("USER_NAME", uname, "sdkParamData");
                                    loginResult.successed();
                                }

                                IPushManager instance = PushManagerFactory.getInstance();
                                if (instance != null && GlobalUtilFactory.pushEnable) {
                                    // Push status for the old ntid is removed only when push is
                                    // enabled and the ntid actually changed; the first login
                                    // (lastNtId empty) removes nothing.
                                    if (!TextUtils.isEmpty(lastNtId) && !ntid.equals(lastNtId)) {
                                        instance.removeDeviceStatus(lastNtId, GlobalUtilFactory.siteId);
                                    }
                                }
                                lastNtId = ntid;
                            } else {
                                // 12001 means an empty ntid and 12002 a token that is empty or
                                // equal to the machine id; either way initSuccess becomes false.
                                if (loginResult != null) {
                                    if (TextUtils.isEmpty(ntid)) {
                                        loginResult.failed(12001);
                                        return;
                                    }
                                    if (TextUtils.isEmpty(token) || token.equals(globalUtil.getMachineId())) {
                                        loginResult.failed(12002);
                                        return;
                                    }
                                }
                                globalUtil.initSuccess = false;
                            }
                        }
                    }
                });
                NLogger.t("登录").i("autoLoginIM 登录后 : " + uid);
                i = 11000;
            }
        }
        return i;
    }

    /**
     * Clears the conversations of the current site and then drops every per-site manager, so the
     * next getConversationManager call creates a new, empty one.
     */
    private void clearLastUserConversation() {
        Map<String, ConversationInfo> conversationInfoMap = getConversationManager().conversationInfoMap;
        NLogger.t("登录").i("清除上一一个账号的会话信息 存在会话个数: " + conversationInfoMap.size());
        if (conversationInfoMap != null && conversationInfoMap.size() != 0) {
            for (Map.Entry<String, ConversationInfo> entry : conversationInfoMap.entrySet()) {
                String converId = entry.getValue().getConverid();
                if (TextUtils.isEmpty(converId)) {
                    leaveConversation(converId);
                }
            }
            conversationInfoMap.clear();
        }
        nConversationManagerMap.clear();
    }

    /**
     * Sends nothing when the title or the current ntid is empty. The page id is this class's
     * simple name, at page level "1".
     */
    public void sendDefaultTrail(String title) {
        NLogger.t("轨迹").i("发送默认轨迹: %s", title);

        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(getNtid())) {

            TrailCollector page0 = new TrailCollector();
            page0.title = title;
            page0.pagelevel = "1";
            page0.pageid = this.getClass().getSimpleName();

            startAction(TrailType.none, page0);
        }
    }

    /**
     * Needs a non-empty uid and uname. The account record is saved even without network; the
     * database setup and IM start run only when the network is available, on a pool thread.
     */
    public void login4app(String uid, String uname, String token) {
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(uname)) {
            final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil != null) {
                try {
                    JSONObject json4app = new JSONObject();
                    json4app.put("siteId", GlobalUtilFactory.siteId);
                    json4app.put("ntid", uid);
                    json4app.put("token", token);
                    json4app.put("uname", uname);
                    XNAccountManager.getInstance().saveAPPAccountInfo(json4app);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (globalUtil.checkNetState()) {
                    isConversationAvailable = false;

                    NtThreadPools.getInstance().getThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            createDB(getUserId());
                            NIMManager.getInstance().init();
                        }
                    });
                }


            }

        }
    }

    /**
     * Returns -3 without a GlobalUtil, 1 without network, and 0 once the worker is queued. A
     * visitor is then logged in again as a guest with an empty id.
     */
    @Override
    public int logout() {
        int i = 0;
        NLogger.t("登录").i("用户调用 logout！");
        final GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            i = -3;
        } else {
            if (!globalUtil.checkNetState()) {
                i = 1;
            } else {
                NtThreadPools.getInstance().getThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        isConversationAvailable = false;
                        imConnectionAvailable = false;
                        if (globalUtil.clientType == 2) {  //游客登录

                            NLogger.t("销毁").i("AutoLogin 连接了IM000dddddddddd");

                            login("", "", null);
                        }
                    }
                });
            }
        }

        return i;
    }

    @Override
    public int startChat() {
        NLogger.t("请求客服").i("请求客服 444444");

        // Always returns 0; requestChat decides whether a request is actually sent.
        requestChat(3);
        return 0;
    }

    /**
     * Returns "" without a GlobalUtil or network; otherwise the call blocks on GoodsInfoManager.
     */
    public String getGoodInfo(String goodsId) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        } else if (!globalUtil.checkNetState()) {
            return "";
        } else {
            return GoodsInfoManager.getInstance().getGoodsInfo(goodsId);
        }
    }

    @Override
    public int startAction(TrailType trailType, TrailCollector... trailbody) {
        NLogger.t("轨迹").i("trailType: %s; trailCollectors: %s", trailType, Arrays.toString(trailbody));

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null && globalUtil.checkNetState()) {
            // With no network, only the latest trail per type is kept; requestChat uploads these
            // later. Always returns 0.
            TrailManager.getInstance().upLoadTrail(trailType, trailbody);

        } else {
            unSendTrailMap.put(trailType, trailbody);
        }

        return 0;
    }

    /**
     * Both listeners get the raw status. Only 10 marks the IM as available, and on that status a
     * request armed by sendMsg is turned into a single requestChat(8).
     */
    @Override
    public void onLoginStatus(int status) {  //IM连接状态改变后调用
        if (callbackListener != null) {       //更改访客端连接IM的状态
            callbackListener.onIMStatus(status);
        }
        if (waiterListener != null) {        //更改客服端连接IM的状态
            waiterListener.onIMConnectStatus(status);
        }
        NLogger.t("IM连接").i("状态222：" + status + isRequestchat);
        if (status == 10) {
            imConnectionAvailable = true;

            if (isRequestchat) {
                isRequestchat = false;

                requestChat(8);

            }

        } else {
            imConnectionAvailable = false;
        }
    }

    @Override
    public void onSendMsgStatus(String msgId, boolean isSuccess) {
        NLogger.t("消息回执").i("发送消息回执msgId: %s", msgId);
        if (callbackListener != null) {
            // Forwarded only to the UI listener; the waiter listener does not receive send
            // receipts.
            callbackListener.onSendStatus(msgId, isSuccess);
        }
    }


    public void updateMsgStatus(final String msgId, final int status) {
        try {
            // Any failure, including a missing database helper, is printed and ignored.
            NDbManger.getInstance().getNDBHelper().upDateMsg(msgId, status);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getChatWinSettings(final String appkey) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, so a listener removed in between
                // receives nothing.
                SettingsManager.getInstance().getChatWindowSettings(appkey, callbackListener);
            }
        });
    }


    public String getChatWinSettingsForLocal(final String appkey) {
        // Synchronous, reading the locally stored settings for appkey.
        return SettingsManager.getInstance().getChatWindowSettingsForLocal(appkey);
    }


    public void sendEvaluation(String converid, int type, String remark, RemoteEvaluationConversion.NtEvaluation... evaluation) {

        // Sent without checking the connection flags; send2IM drops it when there is no network.
        RemoteEvaluationConversion eva = new RemoteEvaluationConversion(converid, type, remark, evaluation);
        send2IM(eva);
    }

    public void sendSummary(String converid, RemoteSummaryConversation.NtSummary... summary) {
        NLogger.t("发送消息").i("converid: " + converid + "; summary: " + Arrays.toString(summary));

        // The summaries are passed as varargs; an empty array still sends the request.
        RemoteSummaryConversation sum = new RemoteSummaryConversation(converid, summary);
        send2IM(sum);
    }

    public void sendConversationAssociateResult(String converid, int opetation, String taskid, int cooptype, String description) {
        NLogger.t("发送消息").i("converid: " + converid + "; " +
                "opetation: " + opetation + "; " +
                "taskid: " + taskid + "; " +
                "cooptype: " + cooptype + "; " +
                "description: " + description);
        // Same request as sendConversationCooperateResult, differing only in the log tag.
        NConversationAssociateSendResult result = new NConversationAssociateSendResult(converid, opetation, taskid, cooptype, description);
        send2IM(result);

    }

    public void sendConversationAssociate(String converid, String taskid, String vistorname, int cooptype, String description, NConversationAssociate.NCooperateTargets... targets) {

        NLogger.t("发送消息-协同会话").i("converid: " + converid + "; " +
                "taskid: " + taskid + "; " +
                "vistorname: " + vistorname + "; " +
                "cooptype: " + cooptype + "; " +
                "description: " + description + "; " +
                "targets: " + Arrays.toString(targets));
        // targets are varargs, so one request can ask several cooperation targets at once.
        NConversationAssociate ass = new NConversationAssociate(converid, taskid, vistorname, cooptype, description, targets);
        send2IM(ass);
    }


    public void sendLeaveMsg(final String leaveinfos) {
        NLogger.t("发送消息-留言").json(leaveinfos);
        // Runs on a pool thread; the caller gets no result.
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                SettingsManager.getInstance().sendLeaveMsg(leaveinfos);
            }
        });
    }


    public void getFastQuestion(final String templateid, final String etype) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                String fastQuestion = SettingsManager.getInstance().getFastQuestion(templateid, etype);
                // The UI is called only with a non-empty answer and while a listener is set;
                // otherwise the answer is dropped.
                if (!TextUtils.isEmpty(fastQuestion) && callbackListener != null) {
                    callbackListener.onFastQuestion(fastQuestion);
                }
            }
        });
    }


    public JSONArray getCoversationListByUserid(String siteid, String userid) {
        // Synchronous REST call, blocking the calling thread.
        return NRestfulManager.getInstance().getCoversationListByUserid(siteid, userid);
    }


    public List<String> getHistoryMsgByConverId(String siteid, String converId, int page, int per_page, int order) {
        // Synchronous REST call; page, per_page and order are passed through unchanged.
        return NRestfulManager.getInstance().getHistoryMsgByConverId(siteid, converId, page, per_page, order);
    }


    public void setWaiterListener(NWaiterListener waiterListener) {
        this.waiterListener = waiterListener;
    }

    /**
     * Clears the waiter listener, which stops the raw forwarding in receiveMessage and
     * onLoginStatus.
     */
    public void removerWaiterListener() {
        if (waiterListener != null) {
            waiterListener = null;
        }
    }


    public void getPendingConversationList(int rp, int page) {
        // rp and page are passed to the pending-list request; the reply arrives as a
        // pending-conversation notice.
        RemoteGetPendingConversation pending = new RemoteGetPendingConversation(rp, page);
        send2IM(pending);
    }


    public void sendInviteEvaluationConverstion(String converid) {
        RemoteInviteEvaluationConverstion eva = new RemoteInviteEvaluationConverstion(converid);
        send2IM(eva);
    }

    public void sendConversationCooperateResult(String converid, int opetation, String taskid, int cooptype, String description) {
        NLogger.t("协同请求").i("converid: " + converid + "; " +
                "opetation: " + opetation + "; " +
                "taskid: " + taskid + "; " +
                "cooptype: " + cooptype + "; " +
                "description: " + description);
        NConversationAssociateSendResult result = new NConversationAssociateSendResult(converid, opetation, taskid, cooptype, description);
        send2IM(result);
    }


    public void getTemplateInfoList(final LorrolorGetTemplateIdsCallbak callback) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                List<TemplateIdInfo> templateInfoList = NRestfulManager.getInstance().getTemplateInfoList();

                GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();

                // The callback runs only when the list is non-null and a GlobalUtil exists;
                // otherwise the caller hears nothing.
                if (globalUtil != null && templateInfoList != null && callback != null) {
                    callback.onGetTemplateIdInfos(templateInfoList);
                }
            }
        });

    }


    public void setNANRErrorListener(NANRErrorListener anr) {
        this.anr = anr;
    }

    public void handleANR() {
        // setNANRErrorListener must have been called first; this calls the listener directly.
        anr.handleAnrError();
    }


    private void createDB(String dbName) {
        NDbManger.getInstance().createDb(dbName);
    }

    private void saveMsg2DB(final String msg) {
        // The helper is checked on the caller's thread but the write runs on a pool thread, so the
        // write finishes after this method returns.
        if (NDbManger.getInstance().getNDBHelper() != null) {
            NtThreadPools.getInstance().getThread().execute(new Runnable() {
                @Override
                public void run() {
                    NDbManger.getInstance().getNDBHelper().saveMsg(msg);
                }
            });
        }
    }


    /**
     * Cancels any earlier task first, so this manager keeps a single background check scheduled.
     * Needs a GlobalUtil.
     */
    private void checkProgressActives() {          //后台轮训线程，用来判断当前app是否存活
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil != null) {
            if (activeRun != null) {
                GlobalTimer.getInstance().removeRunable(activeRun);
            }
            activeRun = new Runnable() {
                @Override
                public void run() {     //每两秒执行一次
                    boolean connect = false;

                    boolean appStatus = checkAPPAlive();      //当前应用是否在前台

                    if (appStatus == false) {                 //进入后台超过两分钟断开im
                        // Example: after 60 background ticks bgCount is 60 (120000 ≤ 120000), so
                        // it grows to 61; on the next tick 122000 > 120000 and the IM is cut once,
                        // because backgroundFlag then blocks a repeat.
                        if ((bgCount * 2000) > activeTimeout && backgroundFlag == false) {

                            if (globalUtil.clientType == 2) {          //如果是游客
                                Map<String, ConversationInfo> conversationInfoMap = getConversationManager().conversationInfoMap;
                                for (Map.Entry<String, ConversationInfo> entry : conversationInfoMap.entrySet()) {
                                    try {
                                        // Leaves each conversation in turn; an exception stops the
                                        // loop, but the map is cleared either way.
                                        leaveConversation(entry.getValue().getConverid());
                                    } catch (Exception e) {
                                        break;
                                    }
                                }
                                conversationInfoMap.clear();
                            } else if (globalUtil.clientType == 1) {    //如果是客服
                                // A waiter is set to status 0 before the IM link is cut.
                                changeUserStatus(0);
                            }

                            NIMManager.getInstance().disconnectXNIMCC();  //断开IM链接当前应用后台存活2分钟

                            backgroundFlag = true;
                            NLogger.t("后台逻辑").i("120秒进入后台,关闭连接！");
                        } else if ((bgCount * 2000) <= activeTimeout) {   //在后台时每2秒计数加一，到指定时间断开IM
                            bgCount++;
                            backgroundFlag = false;
                        }

                    } else if (appStatus == true) {
                        // Returning to the foreground resets the counter, so the next background
                        // period starts from zero.
                        bgCount = 0;
                        if (globalUtil.clientType == 2) {     //如果是游客
                            connect = backgroundFlag && getConversationManager().chatWindowOpen && getConversationManager().autoconnect == 0;     //曾因后台断开、聊天窗口打开且允许自动连接时才重连
                        } else {
                            connect = backgroundFlag;
                        }

                        if (connect) {             //后台逻辑
                            NLogger.t("后台逻辑").i("进入前台, 恢复连接！");
                            // autoLoginIM(5) starts a login that connects the IM; backgroundFlag
                            // is reset so this reconnect happens once.
                            autoLoginIM(5);    //重连IM
                            backgroundFlag = false;
                        }

                    }


                    IPushManager instance = PushManagerFactory.getInstance();
                    if (imConnectionAvailable) {
                        if (GlobalUtilFactory.checkPushEnable() && instance != null && !GlobalUtilFactory.isStopPush) {
                        }
                    } else {
                        if (GlobalUtilFactory.checkPushEnable() && PushManagerFactory.getInstance() != null && GlobalUtilFactory.isStopPush && !LifecycleHandler.isApplicationInForeground()) {
                        }
                    }

                }
            };
            GlobalTimer.getInstance().addRunable(activeRun, 2 * 1000);
        }

    }

    /**
     * Reads the JSON account record stored under the site id in "ntloginuserinfo". Returns null
     * for an empty site id, a missing record or a record that does not parse.
     */
    private JSONObject getLoginUserInfo(String siteid) {
        if (!TextUtils.isEmpty(siteid)) {
            JSONObject object = null;
            String uidinfo = getConfig(siteid, "", "ntloginuserinfo");
            if (!TextUtils.isEmpty(uidinfo)) {
                try {
                    object = new JSONObject(uidinfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return object;
        } else {
            return null;
        }
    }

    private void saveLoginUserInfo(String appKey, String userId, String uname) {
        saveLoginUserInfo(appKey, userId, uname, "");
    }

    /**
     * Merges the "login" flag into the stored record, so userId, uname and token are kept.
     */
    public void setLoginFlag(boolean isLogin) {
        try {
            String info = getConfig(GlobalUtilFactory.siteId, "", "ntloginuserinfo");
            JSONObject json;
            if (!TextUtils.isEmpty(info)) {
                json = new JSONObject(info);
            } else {
                json = new JSONObject();
            }
            json.put("login", isLogin);
            saveConfig(GlobalUtilFactory.siteId, json.toString(), "ntloginuserinfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when no record is stored, the record does not parse, or it has no "login" key.
     */
    public boolean getLoginFlag() {
        boolean flag = false;
        String info = getConfig(GlobalUtilFactory.siteId, "", "ntloginuserinfo");
        if (!TextUtils.isEmpty(info)) {
            try {
                flag = new JSONObject(info).optBoolean("login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Reads the record under the site id and writes it under appKey; the callers here pass the
     * site id, so both refer to the same record. The merge keeps the "login" flag.
     */
    private void saveLoginUserInfo(String appKey, String userId, String uname, String token) {
        try {
            String info = getConfig(GlobalUtilFactory.siteId, "", "ntloginuserinfo");
            JSONObject json;
            if (!TextUtils.isEmpty(info)) {
                json = new JSONObject(info);
            } else {
                json = new JSONObject();
            }
            json.put("userId", userId);
            json.put("uname", uname);
            json.put("token", token);
            saveConfig(appKey, json.toString(), "ntloginuserinfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the expiry check only if it is not already running; ConverRunnable clears cRun when
     * it stops, which lets the next call start it again.
     */
    private void checkCoversationTimeout() {
        NLogger.w("检查会话是否过期  3分钟");
        if (cRun == null) {
            cRun = new ConverRunnable();
            GlobalTimer.getInstance().addRunable(cRun, 2 * 1000);
        }
    }

    /**
     * Wraps a BaseMsg into an NIMMessage addressed to "<siteId>:NDolphin". The current
     * GlobalUtil.converId takes priority over the message's own converid. Returns null without a
     * GlobalUtil or on any exception, and send2IM then drops the message.
     */
    private NIMMessage getDocMsg(BaseMsg msg, String msgId) {
        try {
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil == null) {
                return null;
            } else {
                NIMMessage docMsg = new NIMMessage();
                docMsg.setSubType(11);
                docMsg.setType(6);
                docMsg.setFromUser("");
                docMsg.setToUser(GlobalUtilFactory.siteId + ":NDolphin");
                docMsg.setMessageid(msgId);
                if (!TextUtils.isEmpty(globalUtil.converId)) {
                    docMsg.setToConversation(globalUtil.converId);
                } else {
                    docMsg.setToConversation(msg.converid);
                }
                // The body is the message's send form from createMsg4Send; getMsg4DB is the form
                // used for local storage.
                docMsg.setContentString(msg.createMsg4Send());
                return docMsg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveUnsendMsg(BaseMsg msg) {
        NLogger.t("存消息").i("IM或者待客云不能用,保存消息 = " + msg.messageid);
        // Dedupe by messageid: a message already queued, for example one retried before any
        // conversation came up, is not added a second time.
        if (sendingMsgList.size() != 0) {

            for (BaseMsg msgs : sendingMsgList) {
                if (msgs.messageid.equals(msg.messageid)) {
                    return;
                }
            }

            sendingMsgList.add(msg);

        } else {
            sendingMsgList.add(msg);
        }
    }

    /**
     * Without network it only clears the pending flag. Otherwise it first uploads the trails held
     * back offline, then sends RemoteRequestChat unless a request is still pending or a
     * conversation already exists. location is used only in the log.
     */
    private void requestChat(int location) { //请求客服
        if (!GlobalUtilFactory.getGlobalUtil().checkNetState()) {
            isRequestingChat = false;
        } else {
            if (unSendTrailMap.size() != 0) {
                for (Map.Entry<TrailType, TrailCollector[]> entry : unSendTrailMap.entrySet()) {
                    startAction(entry.getKey(), entry.getValue());
                }
                unSendTrailMap.clear();
            }
            long now = System.currentTimeMillis();
            // Example: a request at 0 ms sets the flag; a call at 3000 ms finds it set and skips;
            // a call at 6000 ms clears it and sends again if there is still no conversation.
            if (now - lastRequestchatTime > 5000) {
                isRequestingChat = false;
            }

            NLogger.t("发送消息").i("请求客服,是否有正在请求客服 " + isRequestingChat);

            if (!isRequestingChat && !isConversationAvailable) {    //待客云不能用
                isRequestingChat = true;
                lastRequestchatTime = now;
                NLogger.t("请求客服").i("请求客服requestChat，location：%s", location);
                RemoteRequestChat requestChat = new RemoteRequestChat();
                send2IM(requestChat);
            }

        }
    }

    private void send2IM(BaseMsg msg) {
        // Each call gets a new id from MsgUtils.getMsgId.
        send2IM(msg, MsgUtils.getMsgId());
    }

    private void send2IM(BaseMsg msg, String msgId) {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Without a GlobalUtil or network the message is dropped without any callback; callers
        // that need a retry queue it before calling, as sendMsg does.
        if (globalUtil != null && globalUtil.checkNetState()) {
            NIMMessage docMsg = getDocMsg(msg, msgId);
            if (docMsg != null) {
                NLogger.t("发送消息").i("发送消息的内容：%s", docMsg);
                NIMManager.getInstance().publishMessage(docMsg);
            }
        }
    }

    public String getToken() {
        // These four getters delegate to XNAccountManager for the current account.
        return XNAccountManager.getInstance().getToken();
    }

    public String getNtid() {
        return XNAccountManager.getInstance().getNtid();
    }

    public String getUserId() {
        return XNAccountManager.getInstance().getUserId();
    }

    public String getUserName() {
        return XNAccountManager.getInstance().getUserName();
    }

    public void setHyperMsg(String url) {
        // The setHyperMsg, setHyper4OpenOtherPage and sendHyperText methods pass their argument to
        // the UI listener and do nothing when none is set.
        if (this.callbackListener != null) {
            this.callbackListener.getHyperMsg(url);
        }
    }

    public void setHyper4OpenOtherPage(String jsonStr) {
        if (this.callbackListener != null) {
            this.callbackListener.setHyper4OpenOtherPage(jsonStr);
        }
    }

    public void getHyperMediaParams() {

    }

    public void sendHyperText(String content) {
        if (this.callbackListener != null) {
            this.callbackListener.sendHyperText(content);
        }
    }

    public int getLoginType() {
        return XNAccountManager.getInstance().getLogintype();
    }

    public boolean isImConnectionAvailable() {
        return imConnectionAvailable;
    }

    /**
     * Null values are ignored, and only String, Integer and Boolean values are stored; any other
     * type is dropped without notice. configDBKey selects the config table.
     */
    public void saveConfig(String key, Object value, String configDBKey) {
        if (value != null) {
            NtConfigDbHelper sp = new NtConfigDbHelper();
            sp.setConfigDBKeyName(configDBKey);
            if (value instanceof String) {
                sp.putString(key, value.toString());
            } else if (value instanceof Integer) {
                sp.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                sp.putBoolean(key, (Boolean) value);
            }
        }
    }

    /**
     * The type of defaultValue picks the getter. Any other type, including null, returns null. The
     * cast is unchecked, so T must match the type of the default.
     */
    public <T> T getConfig(String key, Object defaultValue, String configDBKey) {
        NtConfigDbHelper sp = new NtConfigDbHelper();
        sp.setConfigDBKeyName(configDBKey);
        Object value = null;
        if (defaultValue instanceof String) {
            value = sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = sp.getBoolean(key, (Boolean) defaultValue);
        }
        return (T) value;
    }


    public IPushManager getPushmanagerFactory() {
        return PushManagerFactory.getInstance();
    }


    public Map<String, String> getServer(String type) {
        // Returns NServersManager's server map; type is passed through as a label.
        return NServersManager.getInstance().getServer(type);
    }


    /**
     * Timer task that closes idle conversations. A conversation whose lastMsgTime is non-zero and
     * older than conversationTimeout is removed (left first when it has a converid), unless a
     * video chat is starting. Example: with lastMsgTime t, the check at t + 600001 ms expires it;
     * lastMsgTime 0 never expires.
     */
    private class ConverRunnable implements Runnable {

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            Map<String, ConversationInfo> conversationInfoMap = getConversationManager().conversationInfoMap;

            for (Map.Entry<String, ConversationInfo> entry : conversationInfoMap.entrySet()) {
                long lastMsgTime = entry.getValue().getLastMsgTime();
                if (lastMsgTime != 0 && (now - lastMsgTime) > conversationTimeout && !VideoChatProxy.getInstance().isStarting()) {
                    //处理会话过期
                    if (TextUtils.isEmpty(entry.getValue().getConverid())) {
                        getConversationManager().conversationInfoMap.remove(entry.getKey());
                        NLogger.w("会话 Converid 为 null 移除!");
                    } else {
                        leaveConversation(entry.getValue().getConverid());
                        getConversationManager().conversationInfoMap.remove(entry.getValue().getConverid());
                        NLogger.w("检查会话已过期 !");
                    }
                }
            }
            // Once no conversation is left, the task unschedules itself and cuts the IM link, so
            // the IM stays up only while some conversation exists.
            if (getConversationManager().conversationInfoMap.size() == 0) {
                GlobalTimer.getInstance().removeRunable(this);
                cRun = null;
                destroyIMCC();
            }

            // With the IM down, the check stops without disconnecting; the next sent or received
            // message starts it again through checkCoversationTimeout.
            if (imConnectionAvailable == false) {
                GlobalTimer.getInstance().removeRunable(this);
                cRun = null;
            }

        }
    }

    private class PredictRunnable implements Runnable {
        private String msg;

        private void setMsg(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // Sends the text last set by predicMsg; the id gets a "pre" suffix, and the task then
            // removes itself from GlobalTimer so that it runs once.
            RemoteOnPredictMessage predicMsg = new RemoteOnPredictMessage(msg);
            send2IM(predicMsg, MsgUtils.getMsgId() + "pre");
            GlobalTimer.getInstance().removeRunable(predictRun);
        }
    }


}
