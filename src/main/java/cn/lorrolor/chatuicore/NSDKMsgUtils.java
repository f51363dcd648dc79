package cn.lorrolor.chatuicore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import cn.lorrolor.api.inf.inner.OnDefaultPlusFunctionClickListener;
import cn.lorrolor.api.inf.inner.OnRefreshCurrentMsgListener;
import cn.lorrolor.api.inf.outer.CustomGoodsUICallback;
import cn.lorrolor.api.inf.outer.OnBackBtnClickListener;
import cn.lorrolor.api.inf.outer.OnChatVideoMsgListener;
import cn.lorrolor.api.inf.outer.OnCloseBtnClickListener;
import cn.lorrolor.api.inf.outer.OnCustomButtonListener;
import cn.lorrolor.api.inf.outer.OnHyperPageListener;
import cn.lorrolor.api.inf.outer.OnHyperUrlListener;
import cn.lorrolor.api.inf.outer.OnMsgLongClickListener;
import cn.lorrolor.api.inf.outer.OnPlusFunctionClickListener;
import cn.lorrolor.api.inf.outer.OnReceiveNMsgListener;
import cn.lorrolor.api.inf.outer.OnSendMsgResultListener;
import cn.lorrolor.api.inf.outer.OnUnreadMsgListener;
import cn.lorrolor.api.inf.outer.OnUrlClickListener;
import cn.lorrolor.api.inf.outer.XNGoodsListener;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.cManager.ConversationInfo;
import cn.lorrolor.conversation.cManager.WaiterInfo;
import cn.lorrolor.conversation.msgutil.LeaveMsgSettingBody;
import cn.lorrolor.conversation.msgutil.MsgUtils;
import cn.lorrolor.conversation.send.NConversationAssociate;
import cn.lorrolor.conversation.send.RemoteEvaluationConversion;
import cn.lorrolor.conversation.send.RemoteSummaryConversation;
import cn.lorrolor.dbcenter.NDbManger;
import cn.lorrolor.filecenter.NtUploadFileManager;
import cn.lorrolor.http.NtThreadPools;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.manager.inf.outer.LorrolorGetTemplateIdsCallbak;
import cn.lorrolor.manager.io.NConverCoreListener;
import cn.lorrolor.network.imInf.utils.GlobalTimer;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.nsettings.LocalConfig;
import cn.lorrolor.push.IPushManager;
import cn.lorrolor.push.PushManagerFactory;
import cn.lorrolor.push.PushType;
import cn.lorrolor.richtext.RichTextBean;
import cn.lorrolor.servercenter.XmlParseUtil;
import cn.lorrolor.trailcollector.TrailCollector;
import cn.lorrolor.trailcollector.TrailType;
import cn.lorrolor.uiview.NPhoneEmoji;
import cn.lorrolor.utils.LifecycleHandler;
import cn.lorrolor.utils.base.GlobalConfig;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.NtMsgUtil;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.utils.imageutil.BitmapUtil;

import com.lorrolor.xnchatui.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solid.ren.skinlibrary.SkinConfig;
import solid.ren.skinlibrary.loader.SkinManager;
import solid.ren.skinlibrary.utils.SkinFileUtils;

public class NSDKMsgUtils implements NConverCoreListener {
    /**
     * 当前会话消息队列
     */
    private List<NMsg> msgList = new ArrayList<>();


    /**
     * 服务客状态
     */
    public int supplierStatus = -2;
    public String showName = "";

    /**
     * 消息监听
     */
    public OnReceiveNMsgListener onReceiveNMsgListener;
    public OnSendMsgResultListener resultListener;
    public OnUrlClickListener onUrlMsgClickListener;
    public OnHyperUrlListener _OnHyperMsgListener;
    public OnHyperPageListener _OnHyperPageListener;
    public OnBackBtnClickListener _backBtnClickListener;
    public OnCloseBtnClickListener _closeBtnClickListener;
    public OnMsgLongClickListener _OnMsgLongClickListener;
    public OnChatVideoMsgListener onChatVideoMsgListener;
    public OnUnreadMsgListener _OnUnreadmsgListener;
    public NotifyCloseChatActivity _notifyCloseChatActivity;
    public OnDefaultPlusFunctionClickListener _onDefaultPlusFuncClickListener;


    /**
     * 加号按钮信息,实现该接口,回调自定义加号按钮的点击效果。
     */
    public OnPlusFunctionClickListener _OnPlusFunctionClickListener;

    private LorrolorCoreCallback iMCallback;
    private LorrolorCoreCallback requestKFCallback;
    private int msgTimeout = 30000;
    int newconver = 1;
    private Context nContext = null;
    private String receiveSwiftmsgId = "";
    private String receiveSwiftFaildmsgId = "";

    private String uiConverId = "";


    //消息刷新回调
    public XNChatUICoreListener nChatUICoreListener = null;
    public Map<String, NMsg> tempMap = new HashMap<>();
    public Hashtable<String, NMsg> sendingMap = new Hashtable<>();
    public long welcomeTipTime = 0;
    private boolean isFirstLoadHistory = true;
    public CustomGoodsUICallback _customGoodsUICallback;
    public XNGoodsListener _xnGoodsListener;

    /**
     * 垫底显示自定义按钮监听
     */
    private OnCustomButtonListener onCustomButtonListener;


    private NSDKMsgUtils() {
        SDKCoreManager.getInstance().setNSDKCoreListener(this);
    }

    public void setNChatUICoreListener(XNChatUICoreListener nChatUICore) {
        nChatUICoreListener = nChatUICore;
    }

    private static NSDKMsgUtils sInstance = null;

    public static NSDKMsgUtils getInstance() {
        if (sInstance == null) {
            sInstance = new NSDKMsgUtils();
        }
        return sInstance;
    }

    public void setOnChatVideoMsgListener(OnChatVideoMsgListener onChatVideoMsgListener) {
        this.onChatVideoMsgListener = onChatVideoMsgListener;
    }

    public void setOnUnreadMsgListener(OnUnreadMsgListener onUnreadmsgListener) {
        _OnUnreadmsgListener = onUnreadmsgListener;
    }

    public void setOnNotifyCloseChatActivity(NotifyCloseChatActivity notifyCloseChatActivity) {
        _notifyCloseChatActivity = notifyCloseChatActivity;
    }

    public void removeOnUnreadMsgListener() {
        _OnUnreadmsgListener = null;
    }

    public void setOnReceiveNMsgListener(OnReceiveNMsgListener onReceiveNMsgListener) {
        this.onReceiveNMsgListener = onReceiveNMsgListener;
    }

    public void removeReceiveNMsgListener() {
        if (onReceiveNMsgListener != null) {
            onReceiveNMsgListener = null;
        }
    }

    public void setSendMsgResultListener(OnSendMsgResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void removeSendMsgResultListener() {
        if (resultListener != null) {
            resultListener = null;
        }
    }

    public void setOnUrlClickListener(OnUrlClickListener onMsgClickListener) {
        this.onUrlMsgClickListener = onMsgClickListener;
    }

    public void removeUrlClickListener() {
        if (onUrlMsgClickListener != null) {
            onUrlMsgClickListener = null;
        }
    }

    public void setOnHyperMsgListener(OnHyperUrlListener onHyperMsgListener) {
        this._OnHyperMsgListener = onHyperMsgListener;
    }

    public void setOnHyperPageListener(OnHyperPageListener onHyperPageListener) {
        this._OnHyperPageListener = onHyperPageListener;
    }

    public void removeHyperMsgListener() {
        if (_OnHyperMsgListener != null) {
            _OnHyperMsgListener = null;
        }
    }

    public void setOnBackBtnClickListener(OnBackBtnClickListener backbtnclickListener) {
        this._backBtnClickListener = backbtnclickListener;
    }

    public void removeBackBtnClickListener() {
        if (_backBtnClickListener != null) {
            _backBtnClickListener = null;
        }
    }

    public void setOnCloseBtnClickListener(OnCloseBtnClickListener closebtnclickListener) {
        this._closeBtnClickListener = closebtnclickListener;
    }

    public void removeCloseBtnClickListener() {
        if (_closeBtnClickListener != null) {
            _closeBtnClickListener = null;
        }
    }

    public void setCustomGoodsUI(CustomGoodsUICallback customGoodsUICallback) {
        _customGoodsUICallback = customGoodsUICallback;
    }

    public void removeCustomGoodsUI() {
        if (_customGoodsUICallback != null) {
            _customGoodsUICallback = null;
        }
    }

    public void setXNGoodsListener(XNGoodsListener xnGoodsListener) {
        _xnGoodsListener = xnGoodsListener;
    }

    public void removeXNGoodsListener() {
        if (_xnGoodsListener != null) {
            _xnGoodsListener = null;
        }
    }

    public void setOnMsgLongClickListener(OnMsgLongClickListener onMsgLongClickListener) {
        this._OnMsgLongClickListener = onMsgLongClickListener;
    }

    public void removeMsgLongClickListener() {
        if (_OnMsgLongClickListener != null) {
            _OnMsgLongClickListener = null;
        }
    }

    public void setOnGetTemplateIdInfos(LorrolorGetTemplateIdsCallbak callback) {
        SDKCoreManager.getInstance().getTemplateInfoList(callback);
    }

    public void saveConfig(String key, String value, String configDBKeyName) {
        SDKCoreManager.getInstance().saveConfig(key, value, configDBKeyName);
    }

    public void setOnPlusFunctionClickListener(OnPlusFunctionClickListener onPlusFunctionClickListener) {
        _OnPlusFunctionClickListener = onPlusFunctionClickListener;
    }

    public void setOnDefaultPlusFuncClickListener(OnDefaultPlusFunctionClickListener onDefaultPlusFunctionClickListener) {
        this._onDefaultPlusFuncClickListener = onDefaultPlusFunctionClickListener;
    }

    public void removePlusFunctionClickListener() {
        if (_OnPlusFunctionClickListener != null) {
            _OnPlusFunctionClickListener = null;
        }
    }

    private class MsgSendstatusRunnable implements Runnable {
        NMsg newmsg;

        public MsgSendstatusRunnable(NMsg msg) {
            newmsg = msg;
        }

        @Override
        public void run() {
            Iterator<NMsg> iterator = msgList.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    NMsg msg = iterator.next();
                    if (msg.msgID == newmsg.msgID) {
                        if (msg.sendStatus != 0) {
                            GlobalTimer.getInstance().removeRunable(this);
                            continue;
                        }
                        long msgTime = newmsg.msgTime;
                        long current = MsgUtils.getMsgTime();
                        if (current - msgTime > msgTimeout) {
                            msg.sendStatus = 2;
                            SDKCoreManager.getInstance().updateMsgStatus(msg.msgID, msg.sendStatus);

                            List<NMsg> tempList = new ArrayList<NMsg>();
                            for (Map.Entry<String, NMsg> entry : tempMap.entrySet()) {
                                tempList.add(entry.getValue());
                            }

                            Collections.sort(tempList, new Comparator<NMsg>() {
                                @Override
                                public int compare(NMsg lhs, NMsg rhs) {
                                    return lhs.msgTime - rhs.msgTime >= 0 ? 1 : -1;
                                }
                            });

                            msgList.clear();
                            msgList.addAll(tempList);
                            if (nChatUICoreListener != null) {
                                nChatUICoreListener.onNotifyFreshListview(msgList, null, 4);
                            }
                            GlobalTimer.getInstance().removeRunable(this);
                            break;
                        }
                    }
                }
            }
        }
    }


    private void postFileACK(NMsg nmsg) {
        GlobalTimer.getInstance().addRunable(new MsgSendstatusRunnable(nmsg), 2000);
        ObserverTools.getInstance(ObMsgBean.CHAT_ADAPTER).setMsg(1004, nmsg.msgTime);
        final String templateId = GlobalUtilFactory.getGlobalUtil().templateId;
        final String userId = getUserId();
        final NMsg tempMsg = nmsg;
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                NMsg nMsg = tempMsg;
                String s = uiConverId;
                JSONObject jso;
                try {
                    jso = new JSONObject();
                    jso.put("createTime", nMsg.msgTime);
                    jso.put("sys", 0);
                    switch (nMsg.msgType) {
                        case 11:
                            jso.put("message", nMsg.msgContent);
                            jso.put("sendstatus", 0);
                            break;
                        case 12:
                            if (GlobalUtilFactory.getGlobalUtil().netStatus == 0) {
                                return;//没网络的情况下不发送
                            }
                            if (!nMsg.filePath.endsWith("gif")) {
                                BitmapUtil bitmapUtil = new BitmapUtil();
                                nMsg.filePath = bitmapUtil.compressImage(nMsg.filePath);
                            }
                            jso.put("sendstatus", 0);
                            jso.put("sourceurl", nMsg.sourceUrl);
                            jso.put("url", nMsg.thumbUrl);
                            jso.put("size", nMsg.filesize);
                            jso.put("picpath", nMsg.filePath);
                            jso.put("picthumbpath", nMsg.thumbPath);
                            jso.put("isEmotion", nMsg.isemotion);
                            jso.put("message", nMsg.msgContent);
                            jso.put("sys", 0);
                            SDKCoreManager.getInstance().saveMsg(nMsg.msgType, jso.toString(), nMsg.superMsgType,
                                    nMsg.msgID, nMsg.converID, templateId);
                            if (nChatUICoreListener != null) {
                                nChatUICoreListener.notifySendStatus(true);
                            }
                            String picStr = new NtUploadFileManager().upLoadFile(nMsg.filePath, NtUploadFileManager.FileType.PICTURE);
                            if (!TextUtils.isEmpty(picStr)) {
                                try {
                                    if (picStr.contains("url")) {
                                        JSONObject picJso = new JSONObject();
                                        JSONObject jsonObject = new JSONObject(picStr);
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        nMsg.thumbUrl = data.getJSONObject("thumbnailImage").optString("url");
                                        nMsg.sourceUrl = data.getJSONObject("srcFile").optString("url", "");
                                        nMsg.msgContent = data.getJSONObject("thumbnailImage").optString("fileName");
                                        nMsg.filesize = data.getJSONObject("thumbnailImage").optString("fileSize");
                                        jso.put("sendstatus", 0);
                                        jso.put("sourceurl", nMsg.sourceUrl);
                                        jso.put("url", nMsg.thumbUrl);
                                        jso.put("size", nMsg.filesize);
                                        jso.put("picpath", nMsg.filePath);
                                        jso.put("picthumbpath", nMsg.thumbPath);
                                        jso.put("isEmotion", nMsg.isemotion);
                                        jso.put("message", nMsg.msgContent);
                                    } else {//异常情况不发送
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {//异常情况不发送
                                return;
                            }
                            break;
                        case 14:
                            jso.put("sendstatus", 0);
                            jso.put("url", nMsg.thumbUrl);
                            jso.put("picPath", nMsg.picPath);
                            jso.put("sourceurl", nMsg.videoUrl);
                            jso.put("videoPath", nMsg.videoPath);
                            jso.put("duration", nMsg.duration);
                            jso.put("message", nMsg.msgContent);
                            jso.put("sys", 0);
                            SDKCoreManager.getInstance().saveMsg(nMsg.msgType, jso.toString(), nMsg.superMsgType,
                                    nMsg.msgID, nMsg.converID, templateId);
                            String vedioStr = SDKCoreManager.getInstance().uploadFile(nMsg.videoPath, NtUploadFileManager.FileType.VEDIO);
                            if (!TextUtils.isEmpty(vedioStr)) {
                                try {
                                    JSONObject vodio = new JSONObject(vedioStr);
                                    JSONObject data = vodio.getJSONObject("data");
                                    try {
                                        JSONObject screenshotProperties = data.getJSONObject("screenshotProperties");
                                        nMsg.thumbUrl = screenshotProperties.optString("url");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    JSONObject srcFileProperties = data.getJSONObject("srcFileProperties");
                                    nMsg.videoUrl = srcFileProperties.optString("url");
                                    srcFileProperties.optInt("playTime", 0);
                                    jso.put("sendstatus", 0);
                                    jso.put("url", nMsg.thumbUrl);
                                    jso.put("picPath", nMsg.picPath);
                                    jso.put("sourceurl", nMsg.videoUrl);
                                    jso.put("videoPath", nMsg.videoPath);
                                    jso.put("duration", nMsg.duration);
                                    jso.put("message", nMsg.msgContent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {//异常情况不发送
                                return;
                            }
                            break;
                        case 13:
                            jso.put("sendstatus", 0);
                            jso.put("sourceurl", nMsg.thumbUrl);
                            jso.put("url", nMsg.sourceUrl);
                            jso.put("size", nMsg.filesize);
                            jso.put("path", nMsg.filePath);
                            jso.put("duration", nMsg.duration);
                            jso.put("message", nMsg.msgContent);
                            jso.put("sys", 0);
                            SDKCoreManager.getInstance().saveMsg(nMsg.msgType, jso.toString(), nMsg.superMsgType, nMsg.msgID,
                                    nMsg.converID, templateId, userId);
                            String voiceStr = SDKCoreManager.getInstance().uploadFile(nMsg.filePath, NtUploadFileManager.FileType.VOICE);
                            if (!TextUtils.isEmpty(voiceStr)) {
                                try {
                                    JSONObject voice;
                                    voice = new JSONObject();
                                    voice = new JSONObject(voiceStr);
                                    JSONObject data = voice.getJSONObject("data");
                                    nMsg.thumbUrl = data.getJSONObject("srcFile").optString("url", "");
                                    nMsg.msgContent = data.getJSONObject("srcFile").optString("fileName");
                                    try {
                                        nMsg.sourceUrl = data.getJSONObject("targetFile").optString("url", "");
                                    } catch (Exception e) {
                                        nMsg.sourceUrl = data.getJSONObject("srcFile").optString("url", "");
                                    }
                                    jso.put("sendstatus", 0);
                                    jso.put("sourceurl", nMsg.thumbUrl);
                                    jso.put("url", nMsg.sourceUrl);
                                    jso.put("size", nMsg.filesize);
                                    jso.put("path", nMsg.filePath);
                                    jso.put("duration", nMsg.duration);
                                    jso.put("message", nMsg.msgContent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                return;
                            }
                            break;
                    }

                    if (GlobalUtilFactory.getGlobalUtil().netStatus == 0) {
                        nMsg.sendStatus = 2;
                        SDKCoreManager.getInstance().saveMsg(nMsg.msgType, jso.toString(), nMsg.superMsgType, nMsg.msgID,
                                nMsg.converID, templateId, userId);
                    } else {
                        SDKCoreManager.getInstance().sendMsg(nMsg.msgType, jso.toString(), nMsg.superMsgType, nMsg.msgID, nMsg.converID, nMsg.fromUser);
                        sendingMap.put(nMsg.msgID, nMsg);
                        if (nChatUICoreListener != null) {
                            nChatUICoreListener.notifySendStatus(sendingMap.size() == 0 ? false : true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送默认的埋点轨迹
     *
     * @param s
     */
    public void sendDefaultTrail(String s) {
        SDKCoreManager.getInstance().sendDefaultTrail(s);
    }

    /**
     * 发送文本消息
     *
     * @param msg
     */
    public void sendTextMsg(String msg) {
        sendTextMsg(msg, MsgUtils.getMsgId());
    }

    /**
     * 发送文本消息,初步判断时候是快捷转接，如果是，就直接特俗处理，不是就走发送文本消息的流程
     *
     * @param msg
     */
    private boolean specialTextMsg(String msg) {
        if (msg != null && msg.equals(nContext.getResources().getString(R.string.xn_swifttorobot)) && getConversationManager().waiterType == 3) {
            sendRobotSwitchMsg();
            return true;
        }
        return false;
    }

    /**
     * 发送文本消息
     */
    public void sendTextMsg(String msg, String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        if (specialTextMsg(msg)) {
            return;
        }
        NMsg nMsg = createTextMsg(msg, msgId);
        postFileACK(nMsg);
        addMsgQuenu(nMsg);
    }


    public String getNtid() {
        return SDKCoreManager.getInstance().getNtid();
    }

    public String getUserId() {
        return SDKCoreManager.getInstance().getUserId();
    }

    /**
     * 发送文本消息
     *
     * @param msg
     */
    public void sendTextMsg2Net(String msg) {
        NMsg nMsg = createTextMsg(msg, MsgUtils.getMsgId());
        postFileACK(nMsg);
    }

    private NMsg createLeftTextMsg(String msg, String msgId) {
        NMsg nMsg = new NMsg();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", msg);
            jsonObject.put("textSize", 14);
            jsonObject.put("textStyles", "");
            jsonObject.put("richType", "");
            jsonObject.put("data", "");
            jsonArray.put(jsonObject);
            nMsg.msgContent = jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        nMsg.msgType = 11;
        nMsg.superMsgType = 2;
        nMsg.msgID = msgId;
        nMsg.msgTime = MsgUtils.getMsgTime();
        nMsg.converID = uiConverId;
        nMsg.sys = 0;
        return nMsg;
    }

    /**
     * 创建文本消息体
     */
    public NMsg createTextMsg(String msg, String msgId) {
        NMsg nMsg = new NMsg();
        nMsg.msgType = 11;
        nMsg.superMsgType = 1;
        nMsg.msgContent = NPhoneEmoji.encode(msg);
        nMsg.msgID = msgId;
        nMsg.msgTime = MsgUtils.getMsgTime();
        nMsg.converID = uiConverId;
        nMsg.sys = 0;
        return nMsg;
    }

    /**
     * @param msg
     * @param sendStatus
     */
    public void showRightTextMsg(String msg, int sendStatus) {

        sendTextMsg(msg);


    }

    /**
     * @param msg
     * @param sendStatus
     * @param superMsgType
     */
    public void showLeftTextMsg(String msg, int sendStatus, int superMsgType) {
        final NMsg nMsgDb = createTextMsg(msg, MsgUtils.getMsgId());
        NMsg nMsg = createLeftTextMsg(msg, MsgUtils.getMsgId());
        nMsg.sendStatus = sendStatus;
        SDKCoreManager.getInstance().saveMsg(nMsg.msgType, NtMsgUtil.getTextMsgJson(nMsgDb).toString(), nMsg.superMsgType,
                nMsg.msgID, nMsg.converID, GlobalUtilFactory.getGlobalUtil().templateId);
        addMsgQuenu(nMsg);
    }

    /**
     * 更新消息到总消息，不发送数据
     *
     * @param msg
     */
    public void showTextMsg(String msg) {

        NMsg nMsg = createTextMsg(msg, MsgUtils.getMsgId());
        nMsg.sendStatus = 1;
        addMsgQuenu(nMsg);

    }

    /**
     * 图片消息
     *
     * @param thumbPath
     * @param isEmotion
     */
    public void sendPicMsg(String picPath, String thumbPath, int isEmotion) {
        sendPicMsg(picPath, thumbPath, isEmotion, MsgUtils.getMsgId());
    }

    /**
     * 发送图片消息
     */

    public void sendPicMsg(String picPath, String thumbPath, int isEmotion, String msgId) {
        NMsg iMsg = new NMsg();
        iMsg.msgType = 12;
        iMsg.superMsgType = 1;
        iMsg.thumbPath = thumbPath;
        iMsg.filePath = picPath;
        iMsg.msgTime = MsgUtils.getMsgTime();
        iMsg.msgID = msgId;
        iMsg.isemotion = isEmotion;
        iMsg.sys = 0;
        iMsg.converID = uiConverId;
        postFileACK(iMsg);
        addMsgQuenu(iMsg);
    }

    /**
     * 发送视频消息
     *
     * @param firstImg
     * @param path
     * @param duration
     */
    public void sendVideoMsg(String firstImg, String path, float duration) {
        sendVideoMsg(firstImg, path, duration, MsgUtils.getMsgId());
    }

    /**
     * 发送视频消息
     */
    public void sendVideoMsg(String firstImg, String path, float duration, String msgId) {
        NMsg iMsg = new NMsg();
        iMsg.superMsgType = 1;
        iMsg.msgTime = MsgUtils.getMsgTime();
        iMsg.msgType = 14;
        iMsg.picPath = firstImg;
        iMsg.sys = 0;
        iMsg.videoPath = path;
        iMsg.msgID = msgId;
        iMsg.duration = duration;
        iMsg.converID = uiConverId;
        if (!TextUtils.isEmpty(path)) {
            postFileACK(iMsg);
            addMsgQuenu(iMsg);
        }
    }

    /**
     * 发送语音消息
     *
     * @param path
     * @param voiceLength
     */
    public void sendVoiceMsg(String path, float voiceLength) {
        sendVoiceMsg(path, voiceLength, MsgUtils.getMsgId());
    }

    /**
     * 发送语音消息
     */
    public void sendVoiceMsg(String path, float voiceLength, String msgId) {
        NMsg iMsg = new NMsg();
        iMsg.superMsgType = 1;
        iMsg.msgType = 13;
        iMsg.filePath = path;
        iMsg.msgTime = MsgUtils.getMsgTime();
        iMsg.duration = voiceLength;
        iMsg.msgID = msgId;
        iMsg.sys = 0;
        iMsg.converID = uiConverId;
        if (!TextUtils.isEmpty(path)) {
            postFileACK(iMsg);
            addMsgQuenu(iMsg);
        }
    }


    /**
     * 转人工
     */
    public void sendRobotSwitchMsg() {
        SDKCoreManager.getInstance().sendRobotSwitchArtificial(uiConverId,
                SDKCoreManager.getInstance().getNtid(), GlobalUtilFactory.getGlobalUtil().templateId);
        showTextMsg(nContext.getResources().getString(R.string.xn_swifttorobot));
    }

    /**
     * 显示系统提示消息，先移除同 id 的旧消息
     *
     * @param msgId
     * @param sysTips
     */
    public NMsg sendSystemMsg(String msgId, final String sysTips, long msgTime) {
        removeSameMsg(msgId);
        NMsg iMsg;
        iMsg = getnMsg(msgId, sysTips, msgTime);
        addMsgQuenu(iMsg);
        return null;
    }

    @NonNull
    private NMsg getnMsg(String msgId, final String sysTips, long msgTime) {
        if (msgTime == 0) {
            msgTime = MsgUtils.getMsgTime();
        }
        NMsg iMsg = new NMsg(msgId);
        iMsg.msgType = 11;
        iMsg.superMsgType = 0;
        iMsg.msgContent = sysTips;
        iMsg.msgID = msgId;
        iMsg.sys = 0;
        iMsg.msgTime = msgTime;
        iMsg.converID = uiConverId;
        return iMsg;
    }

    public void sendSystemMsg(String msgId, final String sysTips) {
        sendSystemMsg(msgId, sysTips, MsgUtils.getMsgTime());
    }

    private int tempUnreadNum;
    public HashMap<String, String> unreadMsgMap;

    /**
     * 发送评价
     *
     * @param
     */
    public void sendValuationMsg(int state, String remark, RemoteEvaluationConversion.NtEvaluation... ntevevaluations) {
        SDKCoreManager.getInstance().sendEvaluation(uiConverId, state, remark, ntevevaluations);

    }

    public void removeSameMsg(String... msgId) {
        boolean isChange = false;
        if (null == msgId || tempMap.size() == 0 || msgList == null) {
            return;
        }
        synchronized (this) {
            for (String s : msgId) {
                if (tempMap.containsKey(s)) {
                    NLogger.t("去重").i("" + msgId);
                    tempMap.remove(s);
                    isChange = true;
                }
            }

            if (isChange) {
                List<NMsg> tempList = new ArrayList<NMsg>();
                for (Map.Entry<String, NMsg> entry : tempMap.entrySet()) {
                    tempList.add(entry.getValue());
                    NLogger.t("去重").i("entry.getValue=" + String.valueOf(entry.getValue()));
                }
                Collections.sort(tempList, new Comparator<NMsg>() {
                    @Override
                    public int compare(NMsg lhs, NMsg rhs) {
                        return lhs.msgTime - rhs.msgTime >= 0 ? 1 : -1;
                    }
                });

                msgList.clear();
                msgList.addAll(tempList);
                if (nChatUICoreListener != null) {
                    nChatUICoreListener.onNotifyFreshListview(msgList, null, 1);
                }
            }

        }
    }

    public void clearMsgquene() {
        if (tempMap != null && !tempMap.isEmpty()) {
            tempMap.clear();
        }
        changeMsgStatus();
        if (msgList != null && msgList.size() != 0) {
            msgList.clear();
        }
    }

    /**
     * 会话消息列表
     *
     * @return
     */
    public List<NMsg> getCurrentMsgList() {
        return msgList;
    }

    /**
     * 消息添加队列
     *
     * @param imsg
     */
    public void addMsgQuenu(NMsg imsg) {

        synchronized (this) {
            try {
                if (imsg == null) {
                    return;
                }
                if (msgList == null) {
                    return;
                }
                boolean isAddMsg = false;
                if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                    if (TextUtils.isEmpty(imsg.converID) || imsg.converID.contains(GlobalUtilFactory.getGlobalUtil().templateId)) {
                        isAddMsg = true;
                    }
                } else if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                    if (imsg.converID.contains(GlobalUtilFactory.getGlobalUtil().templateId) || TextUtils.isEmpty(imsg.converID)
                            || TextUtils.isEmpty(imsg.toUser)
                            || (imsg.toUser.length() != 0 && imsg.toUser.equals(GlobalUtilFactory.getGlobalUtil().toUser))) {
                        isAddMsg = true;
                    }
                }
                if (!isAddMsg) {
                    return;
                }
                if (imsg.msgTime <= 0) {
                    imsg.msgTime = MsgUtils.getMsgTime();
                }
                if (GlobalUtilFactory.getGlobalUtil().clientType == 1 && tempMap.containsKey(imsg.msgID) && imsg.msgID.equals("conversationsum")) {
                    boolean flag = false;
                    for (Map.Entry<String, NMsg> entity2 : tempMap.entrySet()) {
                        String content = entity2.getValue().msgContent;
                        if (imsg.msgContent.endsWith(content)) {
                            tempMap.remove(entity2);
                            flag = true;
                            break;
                        }
                    }

                    if (!flag) {
                        imsg.msgID = "conversationsum" + MsgUtils.getMsgId();
                    }
                }
                if (GlobalUtilFactory.getGlobalUtil().clientType == 2 && imsg.sys != 0) {

                    for (Map.Entry<String, NMsg> entity2 : tempMap.entrySet()) {
                        String content = entity2.getValue().msgContent;
                        if (imsg.msgContent != null && content != null && imsg.msgContent.equals(content)) {
                            tempMap.remove(entity2.getValue().msgID);
                            break;
                        }
                    }
                    if (imsg.sys == 1) {
                        welcomeTipTime = imsg.msgTime;
                    }
                }

                if (tempMap.containsKey("msgPredict")) {
                    if (imsg.msgID.equals("msgPredict")) {
                        return;
                    }
                    tempMap.remove("msgPredict");
                }
                tempMap.put(imsg.msgID, imsg);
                if (tempMap.size() > MAX_NUM_MSG) {
                    tempMap.remove(0);
                }
                List<NMsg> tempList = new ArrayList<NMsg>();
                NMsg logoMsg = null;
                for (Map.Entry<String, NMsg> entry : tempMap.entrySet()) {
                    if ((!TextUtils.isEmpty(entry.getValue().toUser) && !entry.getValue().toUser.contains(GlobalUtilFactory.getGlobalUtil().templateId))
                            || (!TextUtils.isEmpty(entry.getValue().converID) && !entry.getValue().converID.contains(GlobalUtilFactory.getGlobalUtil().templateId))) {
                        NLogger.e("一个会话,出现两种 templateId !");
                        continue;
                    }
                    if (entry.getValue().msgID.equals("logo") && !GlobalUtilFactory.getGlobalUtil().initListFinish) {
                        logoMsg = entry.getValue();
                        continue;
                    }
                    tempList.add(entry.getValue());
                }
                Collections.sort(tempList, new Comparator<NMsg>() {
                    @Override
                    public int compare(NMsg lhs, NMsg rhs) {
                        return lhs.msgTime - rhs.msgTime >= 0 ? 1 : -1;
                    }
                });

                if (logoMsg != null) {
                    tempList.add(0, logoMsg);
                }
                msgList.clear();
                msgList.addAll(tempList);
                if (nChatUICoreListener != null) {
                    NLogger.t("UI刷新").i("消息内容：%s", imsg.toString());
                    nChatUICoreListener.onNotifyFreshListview(msgList, imsg, 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean showHistoryMsg(int num) {
        boolean isHasHistory = false;
        if (!this.isVisitor()) {
            GlobalUtilFactory.getGlobalUtil().isLoadHistory = false;
            NLogger.t("历史消息").i("------获取本地的历史消息------");
            Map<String, NMsg> localHistoryMsg = getHistoryMsgFromLocal(num, true);
            int size = showHistory(localHistoryMsg);
            isFirstLoadHistory = false;
            isHasHistory = (size > 0);
        }
        return isHasHistory;
    }

    public boolean showHistoryMsgForDb(int num) {
        boolean isHasHistory = false;
        if (!this.isVisitor()) {
            GlobalUtilFactory.getGlobalUtil().isLoadHistory = false;
            Map<String, NMsg> historyMsg = getHistoryMsgFromLocal(num, false);
            int size = showHistory(historyMsg);
            isHasHistory = (size > 0);
        }
        return isHasHistory;
    }

    public void showHistoryCurrentMsg(final OnRefreshCurrentMsgListener listener) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, NMsg> historyMsg = getHistoryCurrentMsgFromLocal();
                if (historyMsg == null || historyMsg.size() == 0) {
                    return;
                }
                List<NMsg> tempList = new ArrayList<NMsg>();
                for (Map.Entry<String, NMsg> entry : historyMsg.entrySet()) {
                    tempList.add(entry.getValue());
                }

                Collections.sort(tempList, new Comparator<NMsg>() {
                    @Override
                    public int compare(NMsg lhs, NMsg rhs) {
                        return lhs.msgTime - rhs.msgTime >= 0 ? 1 : -1;
                    }
                });
                listener.OnRefreshCurrentMsg(tempList);
            }
        });
    }

    /**
     * 用历史消息替换列表中已有的本地消息
     *
     * @param historyMsg
     */
    public int showHistory(Map<String, NMsg> historyMsg, Map<String, NMsg> localHistoryMsg) {
        if (historyMsg == null || historyMsg.size() == 0 || msgList == null || getInstance().isVisitor()) {
            return 0;
        }
        List<NMsg> tempList = new ArrayList<NMsg>();
        //删除msgList中存在的本地数据，并进行替换
        for (String key : localHistoryMsg.keySet()) {
            NMsg msg = localHistoryMsg.get(key);
            if (msgList.contains(msg)) {
                msgList.remove(msg);
                tempMap.remove(key);
            }
        }
        for (String key : historyMsg.keySet()) {
            if (!tempMap.containsKey(key)) {
                tempList.add(historyMsg.get(key));
                tempMap.put(key, historyMsg.get(key));
            }
        }

        showHistory(tempList, 2);
        return tempList.size();
    }

    private void showHistory(List<NMsg> tempList, int showHistoryType) {
        msgList.addAll(0, tempList);
        Collections.sort(msgList, new Comparator<NMsg>() {
            @Override
            public int compare(NMsg lhs, NMsg rhs) {
                return lhs.msgTime - rhs.msgTime >= 0 ? 1 : -1;
            }
        });

        String newMsgId = getConversationManager().newMsgId;
        Long newMsgTime = getConversationManager().newMsgTime;
        long lastMsgTime = 0;
        if (!TextUtils.isEmpty(newMsgId) && tempMap.containsKey(newMsgId)) {
            lastMsgTime = tempMap.get(newMsgId).msgTime - 1;
        } else if (tempList.size() > 0) {
            lastMsgTime = tempList.get(tempList.size() - 1).msgTime + 20;
        }

        if (nChatUICoreListener != null) {
            nChatUICoreListener.onNotifyFreshListview(msgList, null, 3);
            nChatUICoreListener.onNotifyFreshHistoryMsg(lastMsgTime > 0, lastMsgTime);
        }
    }


    /**
     * 获取到的历史消息显示到界面上
     *
     * @param historyMsg
     * @return 新显示的历史消息数量
     */
    public int showHistory(Map<String, NMsg> historyMsg) {
        if (historyMsg == null || historyMsg.size() == 0 || msgList == null) {
            return 0;
        }
        List<NMsg> tempList = new ArrayList<NMsg>();
        for (String key : historyMsg.keySet()) {
            if (!tempMap.containsKey(key)) {
                tempList.add(historyMsg.get(key));
                tempMap.put(key, historyMsg.get(key));
            }
        }

        Collections.sort(tempList, new Comparator<NMsg>() {
            @Override
            public int compare(NMsg lhs, NMsg rhs) {
                return lhs.msgTime - rhs.msgTime >= 0 ? 1 : -1;
            }
        });
        showHistory(tempList, 1);
        return tempList.size();
    }

    @Override
    public void onReceiveMsg(String msg) {
        onReceiveMsg(msg, null);
    }

    /**
     * 解析接收到的消息
     *
     * @param historymsgMap 为空时直接加入消息队列，否则放入该集合
     * @param jso
     */
    public void paserReceiveMsg(Map<String, NMsg> historymsgMap, JSONObject jso) {
        try {
            String msgContent = jso.optString("msgContent", "");
            if (TextUtils.isEmpty(msgContent)) {
                return;
            }
            NMsg iMsg;
            int msgType = jso.optInt("msgType", 11);
            jso.optInt("superMsgType", 1);
            String msgId = jso.optString("msgId", "");
            long msgtime = jso.optLong("msgTime", 0);
            String toUsers = jso.optString("toUsers", "");
            String converId = jso.optString("converId", "");
            if (converId.isEmpty()) {
                converId = jso.optString("converid", "");
            }
            String waiterId = jso.optString("waiterId", "");

            if (!TextUtils.isEmpty(converId)) {
                ConversationInfo conversationInfo = getConversationManager().getConversationInfo(converId);
                if (conversationInfo != null) {
                    conversationInfo.setLastMsgTime(System.currentTimeMillis());
                }
                if ((!converId.startsWith(GlobalUtilFactory.getGlobalUtil().templateId) && historymsgMap != null)
                        || (historymsgMap == null && !converId.contains(GlobalUtilFactory.getGlobalUtil().templateId))) {
                    return;
                }
            }

            if (!TextUtils.isEmpty(uiConverId)) {
                if (!converId.equals(uiConverId)) {
                    return;
                }
            }

            if (10010 == msgType) {
                msgType = 11;
            }
            JSONObject json = new JSONObject(msgContent);
            String shownames = null;
            if (json.has("fromuser")) {
                JSONObject fromuser = json.optJSONObject("fromuser");
                shownames = fromuser.optString("showname", "");
            }
            iMsg = null;
            if (11 == msgType) {
                int sys = json.optInt("sys", -1);
                if (sys == 3) {
                    return;
                }
                //去除标签
                msgContent = json.optString("message", "");
                if (msgContent.contains("<p>") && msgContent.contains("</p>")) {
                    msgContent = msgContent.replace("<p>", "").replace("</p>", "");
                    msgContent = msgContent.replace("<br>", "").replace("</br>", "");
                }
                RichTextBean richtext = new RichTextBean();
                JSONArray richjsa = richtext.parseRichText(msgContent);
                iMsg = new NMsg();
                iMsg.msgType = 11;
                iMsg.superMsgType = 2;
                iMsg.msgContent = richjsa.toString();
                iMsg.msgID = msgId;
                iMsg.userName = shownames;
                iMsg.sys = sys;
                iMsg.converID = converId;

                for (int i = 0; i < richjsa.length(); i++) {
                    JSONObject jsonObject = richjsa.getJSONObject(i);
                    if (jsonObject.optString("richType").equals("image")) {
                        iMsg.isPicText = true;
                        break;
                    }
                }
                int type = json.optInt("usertype", 1);
                findMsgsendStatus(iMsg, json);
                findSuperMsgType(iMsg, type);
            } else if (17 == msgType) {
                //暂时显示成文本
                iMsg = new NMsg();
                iMsg.msgType = 17;
                iMsg.msgID = msgId;
                iMsg.sys = 0;
                iMsg.msgContent = "unknown";
                iMsg.userName = shownames;
                iMsg.converID = uiConverId;
                if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                    iMsg.superMsgType = 1;
                } else {
                    iMsg.superMsgType = 2;
                }
            } else if (12 == msgType) {
                //图片消息Image
                iMsg = new NMsg();
                iMsg.msgType = 12;
                iMsg.msgID = msgId;
                JSONObject picJso = new JSONObject(msgContent);
                iMsg.picName = picJso.optString("message");
                iMsg.msgContent = iMsg.picName;
                iMsg.thumbPath = picJso.optString("picthumbpath");
                iMsg.thumbUrl = picJso.optString("url");
                iMsg.sourceUrl = picJso.optString("sourceurl");
                iMsg.filePath = picJso.optString("picpath");
                iMsg.filesize = picJso.optString("size");
                iMsg.extension = picJso.optString("extension");
                iMsg.sys = picJso.optInt("sys");
                int type = picJso.optInt("usertype", 1);
                iMsg.superMsgType = 2;
                iMsg.userName = shownames;
                iMsg.converID = converId;
                findMsgsendStatus(iMsg, picJso);
                findSuperMsgType(iMsg, type);
            } else if (13 == msgType) {
                //语音消息Voice
                iMsg = new NMsg();
                iMsg.msgType = 13;
                iMsg.msgID = msgId;
                JSONObject voiceJso = new JSONObject(msgContent);
                iMsg.picName = voiceJso.optString("message");
                iMsg.msgContent = iMsg.picName;
                iMsg.thumbUrl = voiceJso.optString("url");
                iMsg.thumbPath = voiceJso.optString("path");
                iMsg.filesize = voiceJso.optString("size");
                iMsg.duration = voiceJso.optInt("duration");
                iMsg.sys = voiceJso.optInt("sys");
                int type = voiceJso.optInt("usertype", 2);
                iMsg.superMsgType = 2;
                iMsg.userName = shownames;
                iMsg.converID = converId;
                findMsgsendStatus(iMsg, voiceJso);
                findSuperMsgType(iMsg, type);
            } else if (msgType == 14) {
                //视频消息
                JSONObject videoContent = new JSONObject(msgContent);
                iMsg = new NMsg();
                iMsg.msgID = msgId;
                iMsg.userName = shownames;
                iMsg.msgType = 14;
                JSONObject data;
                if (videoContent.has("data")) {
                    data = videoContent.getJSONObject("data");
                    JSONObject srcFileProperties = data.getJSONObject("srcFileProperties");
                    try {
                        JSONObject screenshotProperties = data.getJSONObject("screenshotProperties");
                        iMsg.picName = screenshotProperties.optString("fileName");
                        iMsg.thumbUrl = screenshotProperties.optString("url");
                        iMsg.picPath = screenshotProperties.optString("path");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iMsg.videoPath = srcFileProperties.optString("path");
                    iMsg.videoUrl = srcFileProperties.optString("url");
                } else {
                    iMsg.thumbUrl = videoContent.optString("url");
                    iMsg.sourceUrl = videoContent.optString("sourceurl");
                    iMsg.duration = videoContent.optInt("duration");
                    iMsg.videoPath = videoContent.optString("videoPath");
                    iMsg.picPath = videoContent.optString("picPath");
                }
                iMsg.sendStatus = videoContent.optInt("sendstatus");
                int type = videoContent.optInt("usertype", 2);
                iMsg.converID = converId;
                findMsgsendStatus(iMsg, videoContent);
                findSuperMsgType(iMsg, type);
                iMsg.sys = videoContent.optInt("sys", -1);
            } else if (msgType == 10) {
                //机器人转人工失败
                if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                    String robotmsg = nContext.getResources().getString(R.string.xn_swiftTorobot);
                    iMsg = sendSystemMsg("swiftTRobotFailed", robotmsg, msgtime);
                    nChatUICoreListener.notifyGiveUPQuene(false);
                }
            } else if (msgType == 15) {
                //超媒体
                iMsg = new NMsg();
                iMsg.userName = shownames;
                iMsg.msgType = 15;
                iMsg.msgID = msgId;
                iMsg.sys = 0;
                int position = json.optInt("position");
                String url = json.optString("hyperurl");
                String html = json.optString("hyperhtml");
                if (position == 10 || position == 11) {
                    if (!TextUtils.isEmpty(html) && null != nChatUICoreListener) {
                        nChatUICoreListener.notifySnapView(url, html, position);
                        return;
                    }
                } else {
                    iMsg.position = position;
                    String hyperText = json.optString("message");
                    String[] hyperinfos = hyperText.split("##");
                    iMsg.hyperurl = url;
                    iMsg.hyperhtml = html;
                    if (hyperinfos.length > 1) {
                        iMsg.hypertext = hyperinfos[1];
                        iMsg.msgContent = iMsg.hypertext;
                    }
                    int type = json.optInt("usertype", 1);
                    iMsg.converID = converId;
                    findMsgsendStatus(iMsg, json);
                    findSuperMsgType(iMsg, type);
                }
                try {
                    String snapUrlhtml = json.optString("snaphyperhtml", "");
                    String hyperUrlSnap = json.optString("hyperUrlSnap", "");
                    NLogger.t("超媒体").i("超媒体链接html = " + snapUrlhtml);
                    if (!TextUtils.isEmpty(snapUrlhtml) && null != nChatUICoreListener) {
                        nChatUICoreListener.notifySnapView(hyperUrlSnap, snapUrlhtml, position);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                NLogger.t("接收消息ui层-系统消息").json(msgContent);
                int sys = json.optInt("sys", -1);
                if (sys == 4) {
                    msgContent = json.optString("message", converId + "     " + uiConverId);
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                        if (!TextUtils.isEmpty(msgContent)) {
                            sendSystemMsg("evaluate", msgContent, msgtime);
                            return;
                        }
                    }
                } else if (sys == 5) {
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                        if (!TextUtils.isEmpty(uiConverId)) {
                            msgContent = json.optString("message", "");
                            if (!msgContent.contains("result")) {
                                nChatUICoreListener.onNotifyEvaluatedResult(0, msgContent, msgtime);
                            }
                        }
                        return;
                    }
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                        if (!TextUtils.isEmpty(msgContent)) {
                            String msg = null;
                            try {
                                msg = json.optString("message", "");
                                sendSystemMsg("evaluate", msg, msgtime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (sys == 6) {

                    if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                        String resultmsg = json.optString("message");
                        if (!TextUtils.isEmpty(resultmsg)) {
                            sendSystemMsg("conversationsum", resultmsg, msgtime);
                        } else {
                            sendSystemMsg("conversationsum", resultmsg, msgtime);
                        }
                    }
                } else if (sys == 3) {
                    iMsg = null;

                } else if (sys == 9) {
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                        String robotmsg = json.optString("message");
                        NLogger.t("发送消息-转人工").i("robotmsg=" + robotmsg);
                        getInstance().removeSameMsg("swiftTRobotFailed", "queen", "offline", "serverfailed");
                        if (msgId.equals(receiveSwiftmsgId)) {
                            return;
                        }
                        receiveSwiftmsgId = msgId;
                        if (TextUtils.isEmpty(robotmsg)) {
                            return;
                        }
                        iMsg = sendSystemMsg("swiftToRobot", robotmsg, msgtime);

                    }
                }
            }
            if (msgType == 15 && iMsg.position == 1000) {
                nChatUICoreListener.notifyRreshButtomHyperMedia(iMsg.hyperurl, iMsg.hyperhtml);
            } else {
                if (iMsg != null) {
                    iMsg.toUser = toUsers;
                    iMsg.msgTime = msgtime;
                    if (historymsgMap == null) {
                        addMsgQuenu(iMsg);
                    } else {
                        historymsgMap.put(iMsg.msgID, iMsg);
                    }
                    //推送及未读提示所用的消息摘要
                    String msgcontent = "";
                    if (iMsg.msgType == 12) {
                        msgcontent = "[图片消息]";
                    } else if (iMsg.msgType == 14) {
                        msgcontent = "[视频消息]";
                    } else if (iMsg.msgType == 15) {
                        msgcontent = "[超媒体消息]";
                    } else if (iMsg.msgType == 17) {
                        msgcontent = "[文件消息]";
                    } else if (iMsg.msgType == 13) {
                        msgcontent = "[语音消息]";
                    } else if (iMsg.msgType == 11) {
                        if (iMsg.superMsgType == 0) {
                            msgcontent = json.optString("message");
                        } else if (iMsg.isPicText) {
                            JSONArray jarmsg = new JSONArray(iMsg.msgContent);
                            JSONObject jsonStr = jarmsg.getJSONObject(0);
                            for (int i = 0; i < jarmsg.length(); i++) {
                                jsonStr = jarmsg.getJSONObject(i);
                                String text = jsonStr.optString("text", "");
                                String richType = jsonStr.optString("richType", "");
                                if (!TextUtils.isEmpty(text.trim())) {
                                    msgcontent = msgcontent + text;
                                } else if (TextUtils.isEmpty(text.trim()) && richType.equals("image")) {
                                    if (TextUtils.isEmpty(msgcontent.trim())) msgcontent = msgcontent + "[图片]";
                                    break;
                                }
                            }
                        } else {
                            JSONArray jarmsg = new JSONArray(iMsg.msgContent);
                            JSONObject jsonStr = jarmsg.getJSONObject(0);
                            for (int i = 0; i < jarmsg.length(); i++) {
                                jsonStr = jarmsg.getJSONObject(i);
                                String text = jsonStr.optString("text", "");
                                jsonStr.optString("richType", "");
                                if (!TextUtils.isEmpty(text.trim())) {
                                    msgcontent = msgcontent + text;
                                }
                            }
                        }
                    }

                    String templateId;
                    try {
                        templateId = converId.substring(0, converId.lastIndexOf("_"));
                    } catch (Exception e) {
                        return;
                    }
                    if (historymsgMap == null && PushManagerFactory.getInstance() != null && GlobalUtilFactory.checkPushEnable() && GlobalUtilFactory.PUSH_CHANNEL == 1 && !LifecycleHandler.isApplicationInForeground() && iMsg.msgType != 19) {
                        //应用不在前台时，通知
                        int notificationIcon = R.drawable.nt_logo;
                        PushManagerFactory.getInstance().showNotify(templateId, showName, msgcontent, notificationIcon);
                    }
                    NConversationManager currenctConversationManager = getConversationManager();
                    //应用不在前台或会话窗口未打开时，记录未读消息数量
                    if (historymsgMap == null && (!LifecycleHandler.isApplicationInForeground() || !getConversationManager().chatWindowOpen)) {
                        NLogger.t("未读消息").i("templateId: %s; jso： %s", templateId, jso);
                        boolean hasBeenListType = GlobalUtilFactory.getGlobalUtil().hasBeenListType == 0;
                        if (getConversationManager().newMsgId == null && !iMsg.msgID.equals("logo") && !iMsg.msgID.equals("goodsinfo") && !iMsg.msgID.equals("historytip")) {
                            NLogger.t("UI刷新").i("新消息定位：%s", iMsg.toString());
                            getConversationManager().setUnReadNewMsg(iMsg.msgID, iMsg.msgTime);
                        }
                        if (currenctConversationManager != null && currenctConversationManager.unReadMsgNum == 0) {
                            Map<String, NMsg> historyMsg = getHistoryCurrentMsgFromLocal();
                            if (historyMsg != null && historyMsg.size() != 0
                                    && historyMsg.containsKey(hasBeenListType ? templateId : waiterId)) {
                                tempUnreadNum = Integer.parseInt(historyMsg.get(hasBeenListType ? templateId : waiterId).extension);
                            }
                            // counted also when the list has no row for it yet (the first unread message)
                            changeUnreadNum(currenctConversationManager, msgId, msgcontent);
                            NLogger.t("未读消息").i("templateId: %s; unreadnum： %s", hasBeenListType ? templateId : waiterId, currenctConversationManager.unReadMsgNum);
                        } else if (currenctConversationManager != null) {
                            changeUnreadNum(currenctConversationManager, msgId, msgcontent);
                            NLogger.t("未读消息").i("templateId= %s; unreadnum= %s", templateId, currenctConversationManager.unReadMsgNum);
                        }
                        if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                            NDbManger.getInstance().getNDBHelper().upDateLastMsg(templateId, NDbManger.getInstance().getCustListTableName(), msgcontent, "" + iMsg.msgTime, 2, true);
                            NDbManger.getInstance().getNDBHelper().upDateLastMsg(waiterId, NDbManger.getInstance().getWaiterListTableName(), msgcontent, "" + iMsg.msgTime, 2, false);
                            if (this._OnUnreadmsgListener != null) {
                                this._OnUnreadmsgListener.onUnReadMsg(hasBeenListType ? templateId : waiterId, shownames, msgcontent, msgtime, currenctConversationManager.unReadMsgNum);
                            }
                        }
                    }
                    // 如果是邀评，则显示在聊天界面
                    if (iMsg.sys == 4) {
                        if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                            sendSystemMsg("inviteEvaluation", iMsg.msgContent, msgtime);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeUnreadNum(NConversationManager currenctConversationManager, String msgId, String msgcontent) {
        if (unreadMsgMap == null) {
            unreadMsgMap = new HashMap<>();
        }
        unreadMsgMap.put(msgId, msgcontent);
        currenctConversationManager.unReadMsgNum = tempUnreadNum + unreadMsgMap.size();
    }

    /**
     * 解析本地存储的对方消息
     */
    public void paserLocalReceiveMsg(Map<String, NMsg> historymsgMap, JSONObject jso) {
        try {
            String msgContent = jso.optString("msgContent", "");
            if (TextUtils.isEmpty(msgContent)) {
                return;
            }
            NMsg iMsg;
            int msgType = jso.optInt("msgType", 11);
            jso.optInt("superMsgType", 1);
            String msgId = jso.optString("msgId", "");
            long msgtime = jso.optLong("msgTime", 0);
            String toUsers = jso.optString("toUsers", "");
            String converId = jso.optString("converId", "");
            if (converId.isEmpty()) {
                converId = jso.optString("converid", "");
            }
            jso.optString("waiterId", "");

            if (!TextUtils.isEmpty(converId)) {
                ConversationInfo conversationInfo = getConversationManager().getConversationInfo(converId);
                if (conversationInfo != null) {
                    conversationInfo.setLastMsgTime(System.currentTimeMillis());
                }
            }

            if (10010 == msgType) {
                msgType = 11;
            }

            JSONObject json = new JSONObject(msgContent);
            String shownames = null;
            if (json.has("fromuser")) {
                JSONObject fromuser = json.optJSONObject("fromuser");
                shownames = fromuser.optString("showname", "");
            }
            iMsg = null;
            if (11 == msgType) {
                int sys = json.optInt("sys", -1);
                if (sys == 3) {
                    return;
                }
                //去除标签
                msgContent = json.optString("message", "");
                if (msgContent.contains("<p>") && msgContent.contains("</p>")) {
                    msgContent = msgContent.replace("<p>", "").replace("</p>", "");
                    msgContent = msgContent.replace("<br>", "").replace("</br>", "");
                }
                RichTextBean richtext = new RichTextBean();
                JSONArray richjsa = richtext.parseRichText(msgContent);

                iMsg = new NMsg();
                iMsg.msgType = 11;
                iMsg.superMsgType = 2;
                iMsg.msgContent = richjsa.toString();
                iMsg.msgID = msgId;
                iMsg.userName = shownames;
                iMsg.sys = sys;
                iMsg.converID = converId;

                for (int i = 0; i < richjsa.length(); i++) {
                    JSONObject jsonObject = richjsa.getJSONObject(i);
                    if (jsonObject.optString("richType").equals("image")) {
                        iMsg.isPicText = true;
                        break;
                    }
                }
                int type = json.optInt("usertype", 1);
                findMsgsendStatus(iMsg, json);
                findSuperMsgType(iMsg, type);
            } else if (17 == msgType) {
                //暂时显示成文本
                iMsg = new NMsg();
                iMsg.msgType = 17;
                iMsg.msgID = msgId;
                iMsg.sys = 0;
                iMsg.msgContent = "unknown";
                iMsg.userName = shownames;
                iMsg.converID = uiConverId;
                if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                    iMsg.superMsgType = 1;
                } else {
                    iMsg.superMsgType = 2;
                }
            } else if (12 == msgType) {
                //图片消息Image
                iMsg = new NMsg();
                iMsg.msgType = 12;
                iMsg.msgID = msgId;
                JSONObject picJso = new JSONObject(msgContent);
                iMsg.picName = picJso.optString("message");
                iMsg.msgContent = iMsg.picName;
                iMsg.thumbPath = picJso.optString("picthumbpath");
                iMsg.thumbUrl = picJso.optString("url");
                iMsg.sourceUrl = picJso.optString("sourceurl");
                iMsg.filePath = picJso.optString("picpath");
                iMsg.filesize = picJso.optString("size");
                iMsg.extension = picJso.optString("extension");
                iMsg.sys = picJso.optInt("sys");
                int type = picJso.optInt("usertype", 1);
                iMsg.superMsgType = 2;
                iMsg.userName = shownames;
                iMsg.converID = converId;
                findMsgsendStatus(iMsg, picJso);
                findSuperMsgType(iMsg, type);
            } else if (13 == msgType) {
                //语音消息Voice
                iMsg = new NMsg();
                iMsg.msgType = 13;
                iMsg.msgID = msgId;
                JSONObject voiceJso = new JSONObject(msgContent);
                iMsg.picName = voiceJso.optString("message");
                iMsg.msgContent = iMsg.picName;
                iMsg.thumbUrl = voiceJso.optString("url");
                iMsg.thumbPath = voiceJso.optString("path");
                iMsg.filesize = voiceJso.optString("size");
                iMsg.duration = voiceJso.optInt("duration");
                iMsg.sys = voiceJso.optInt("sys");
                int type = voiceJso.optInt("usertype", 2);
                iMsg.superMsgType = 2;
                iMsg.userName = shownames;
                iMsg.converID = converId;
                findMsgsendStatus(iMsg, voiceJso);
                findSuperMsgType(iMsg, type);
            } else if (msgType == 14) {
                //视频消息
                JSONObject videoContent = new JSONObject(msgContent);
                iMsg = new NMsg();
                iMsg.msgID = msgId;
                iMsg.userName = shownames;
                iMsg.msgType = 14;
                JSONObject data;
                if (videoContent.has("data")) {
                    data = videoContent.getJSONObject("data");
                    JSONObject srcFileProperties = data.getJSONObject("srcFileProperties");
                    try {
                        JSONObject screenshotProperties = data.getJSONObject("screenshotProperties");
                        iMsg.picName = screenshotProperties.optString("fileName");
                        iMsg.thumbUrl = screenshotProperties.optString("url");
                        iMsg.picPath = screenshotProperties.optString("path");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    iMsg.videoPath = srcFileProperties.optString("path");
                    iMsg.videoUrl = srcFileProperties.optString("url");
                } else {
                    iMsg.thumbUrl = videoContent.optString("url");
                    iMsg.sourceUrl = videoContent.optString("sourceurl");
                    iMsg.duration = videoContent.optInt("duration");
                    iMsg.videoPath = videoContent.optString("videoPath");
                    iMsg.picPath = videoContent.optString("picPath");
                }
                iMsg.sendStatus = videoContent.optInt("sendstatus");
                int type = videoContent.optInt("usertype", 2);
                iMsg.converID = converId;
                findMsgsendStatus(iMsg, videoContent);
                findSuperMsgType(iMsg, type);
                iMsg.sys = videoContent.optInt("sys", -1);
            } else if (msgType == 10) {
                //机器人转人工失败
                if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                    String robotmsg = nContext.getResources().getString(R.string.xn_swiftTorobot);
                    iMsg = sendSystemMsg("swiftTRobotFailed", robotmsg, msgtime);
                }
            } else if (msgType == 15) {
                //超媒体
                iMsg = new NMsg();
                iMsg.userName = shownames;
                iMsg.msgType = 15;
                iMsg.msgID = msgId;
                iMsg.sys = 0;
                String hyperText = json.optString("message");
                String[] hyperinfos = hyperText.split("##");

                iMsg.hyperurl = json.optString("hyperurl");
                iMsg.hyperhtml = json.optString("hyperhtml");
                iMsg.position = json.optInt("position");

                if (iMsg.position == 10 || iMsg.position == 11) {
                    return;
                } else {
                    if (hyperinfos.length > 1) {
                        iMsg.hypertext = hyperinfos[1];
                        iMsg.msgContent = iMsg.hypertext;
                    }
                    int type = json.optInt("usertype", 1);
                    iMsg.converID = converId;
                    findMsgsendStatus(iMsg, json);
                    findSuperMsgType(iMsg, type);
                }
            } else {
                NLogger.t("接收消息ui层-系统消息").json(msgContent);
                int sys = json.optInt("sys", -1);
                if (sys == 4) {
                    msgContent = json.optString("message", converId + "     " + uiConverId);
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                        if (!TextUtils.isEmpty(msgContent)) {
                            sendSystemMsg("evaluate", msgContent, msgtime);
                            return;
                        }
                    }
                } else if (sys == 5) {
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                        if (!TextUtils.isEmpty(uiConverId)) {
                            msgContent = json.optString("message", "");
                            if (!msgContent.contains("result")) {
                                nChatUICoreListener.onNotifyEvaluatedResult(0, msgContent, msgtime);
                            }
                        }
                        return;
                    }
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                        if (!TextUtils.isEmpty(msgContent)) {
                            String msg = null;
                            try {
                                msg = json.optString("message", "");
                                sendSystemMsg("evaluate", msg, msgtime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (sys == 6) {

                    if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
                        String resultmsg = json.optString("message");
                        if (!TextUtils.isEmpty(resultmsg)) {
                            sendSystemMsg("conversationsum", resultmsg, msgtime);
                        } else {
                            sendSystemMsg("conversationsum", resultmsg, msgtime);
                        }
                    }
                } else if (sys == 3) {
                    iMsg = null;

                } else if (sys == 9) {
                    if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                        String robotmsg = json.optString("message");
                        NLogger.t("发送消息-转人工").i("robotmsg=" + robotmsg);
                        if (msgId.equals(receiveSwiftmsgId)) {
                            return;
                        }
                        receiveSwiftmsgId = msgId;
                        if (TextUtils.isEmpty(robotmsg)) {
                            return;
                        }
                        iMsg = sendSystemMsg("swiftToRobot", robotmsg, msgtime);

                    }
                }
            }
            if (msgType == 15 && iMsg.position == 1000) {
                nChatUICoreListener.notifyRreshButtomHyperMedia(iMsg.hyperurl, iMsg.hyperhtml);
            } else {
                if (iMsg != null) {
                    iMsg.toUser = toUsers;
                    iMsg.msgTime = msgtime;
                    if (historymsgMap == null) {
                        addMsgQuenu(iMsg);
                    } else {
                        historymsgMap.put(iMsg.msgID, iMsg);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onReceiveMsg(String msg, Map<String, NMsg> historymsgMap) {
        NLogger.t("接收消息ui层-5003").json(msg);
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        try {
            JSONObject jso = new JSONObject(msg);
            paserReceiveMsg(historymsgMap, jso);
            if (onReceiveNMsgListener != null) {
                onReceiveNMsgListener.onReceiveNMsg(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取消息发送状态
     *
     * @param iMsg
     * @param jso2
     */
    public void findMsgsendStatus(NMsg iMsg, JSONObject jso2) {
        if (jso2.has("sendstatus")) {
            iMsg.sendStatus = jso2.optInt("sendstatus", -1);
            if (iMsg.sendStatus != 1) {
                iMsg.sendStatus = 2;
            }
        } else {
            iMsg.sendStatus = 1;
        }
    }

    private void findSuperMsgType(NMsg iMsg, int type) {
        if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
            if (type == 2) {
                iMsg.superMsgType = 1;
            } else {
                iMsg.superMsgType = 2;
            }
        } else {
            if (type == 2) {

                iMsg.superMsgType = 2;
            } else {
                iMsg.superMsgType = 1;
            }
        }
    }

    @Override
    public void onIMStatus(int status) {

        NLogger.t("IM连接").i("状态：" + status);
        if (status == 10) {
            sendPushTrail();
            if (iMCallback != null) {
                iMCallback.successed();
                iMCallback = null;
            }
        }

    }

    public void sendPushTrail() {
        TrailCollector trailCollector = new TrailCollector();
        trailCollector.title = "推送";
        trailCollector.pagelevel = "1";
        startPushTrail(trailCollector);
    }

    @Override
    public void onConversationInformation(String msg) {
        try {

            JSONObject jso = new JSONObject(msg).getJSONObject("body");
            String converId = jso.optString("converid");
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            uiConverId = converId;
            globalUtil.converId = converId;
            NLogger.t("接收消息ui层-5001").json(msg);
            String localTemplateId = GlobalUtilFactory.getGlobalUtil().templateId;
            NConversationManager currenctConversationManager = getConversationManager();
            if (0 == welcomeTipTime) {
                welcomeTipTime = MsgUtils.getMsgTime();
            }
            if (jso.has("conversationInfo")) {
                int convertype = 0;
                //设置会话信息
                if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                    currenctConversationManager.isQueuing = false;
                    ConversationInfo conversationInfo = getConversationManager().getConversationInfo(converId);
                    conversationInfo.setLastMsgTime(System.currentTimeMillis());
                    conversationInfo.setConverid(converId);
                    JSONArray memberArray = jso.getJSONObject("conversationInfo").getJSONArray("members");
                    List<WaiterInfo> waiterList = new ArrayList<>();
                    currenctConversationManager.waiterList = waiterList;
                    JSONObject converInfojo = jso.optJSONObject("conversationInfo");
                    int forbiddend = 0;
                    try {
                        if (converInfojo != null) {
                            String requestid = converInfojo.optString("requestid");
                            String requestIdInMemory = currenctConversationManager.getTargetId2RequestIdMap(localTemplateId);
                            NLogger.t("接收消息ui层-5001").i("请求的requestid: " + requestIdInMemory + "  返回的requestid: " + requestid);
                            if (!requestid.equals(requestIdInMemory)) {
                                return;
                            }
                            String converTemplateId = converInfojo.optString("templateid", "");
                            if (!TextUtils.isEmpty(converTemplateId)) {
                                GlobalUtilFactory.getGlobalUtil().templateId = converTemplateId;
                            }
                            GlobalUtilFactory.getGlobalUtil().customerId = converInfojo.optString("customerid", "");
                            currenctConversationManager.templateName = converInfojo.optString("templatename", "");
                        }
                        convertype = converInfojo.optInt("convertype", 0);
                        int evaluated = converInfojo.optInt("evaluated", 1);
                        forbiddend = converInfojo.optInt("forbiddend", 0);
                        GlobalUtilFactory.getGlobalUtil().forbidden = forbiddend;
                        conversationInfo.setEvaluated(evaluated);
                        try {
                            if (converInfojo.has("evaluatemethod") && !converInfojo.isNull("evaluatemethod")) {
                                String evaluatemethod = converInfojo.optString("evaluatemethod");
                                JSONObject jsonObject = new JSONObject(evaluatemethod);
                                if (jsonObject.has("initiative")) {
                                    JSONObject initiative = jsonObject.optJSONObject("initiative");
                                    int initiative_useable = initiative.optInt("useable");
                                    boolean initiative_terminal = false;
                                    JSONArray jsonArray = initiative.optJSONArray("terminal");
                                    int j = jsonArray.length();
                                    for (int i = 0; i < j; i++) {
                                        if (jsonArray.getInt(i) == 2) {
                                            initiative_terminal = true;
                                        }
                                    }
                                    if (initiative_terminal && initiative_useable != 0) {
                                        conversationInfo.setInitiative_evaluate(true);
                                    } else {
                                        conversationInfo.setInitiative_evaluate(false);
                                    }
                                }
                                if (jsonObject.has("enforcement")) {
                                    JSONObject enforcement = jsonObject.optJSONObject("enforcement");
                                    int enforcement_useable = enforcement.optInt("useable");
                                    boolean enforcement_terminal = false;
                                    JSONArray jsonArray = enforcement.optJSONArray("terminal");
                                    int j = jsonArray.length();
                                    for (int i = 0; i < j; i++) {
                                        if (jsonArray.getInt(i) == 2) {
                                            enforcement_terminal = true;
                                        }
                                    }
                                    if (enforcement_terminal && enforcement_useable != 0) {
                                        conversationInfo.setEnforcement_evaluate(true);
                                    } else {
                                        conversationInfo.setEnforcement_evaluate(false);
                                    }
                                }
                            }

                                int j = memberArray.length();
                                for (int i = 0; i < j; i++) {
                                    JSONObject memberJso = memberArray.getJSONObject(i);
                                    int type = memberJso.optInt("type");
                                    if (type == 3) {
                                        currenctConversationManager.waiterType = 3;
                                        type = 1;
                                    } else if (type == 1) {
                                        currenctConversationManager.waiterType = 1;
                                    }
                                    supplierStatus = memberJso.optInt("chatstatus", -1);
                                    if (type == 1) {
                                        showName = memberJso.optString("username", "");
                                        showName = memberJso.optString("showname", showName);

                                        String waiterId = memberJso.optString("userid", "");

                                        String showName = this.showName;
                                        String waiterSignature = "";
                                        if (memberJso.has("signature")) {
                                            waiterSignature = memberJso.optString("signature", "");
                                        }
                                        String waiterIconUrl = "";
                                        if (memberJso.has("portrait")) {
                                            waiterIconUrl = memberJso.optString("portrait", "");
                                        }
                                        if (supplierStatus == 1) {
                                            WaiterInfo waiter = new WaiterInfo();
                                            waiter.setUserId(waiterId);
                                            waiter.setShowName(this.showName);
                                            waiter.setPortrait(waiterIconUrl);
                                            waiter.setChatStatus(supplierStatus);
                                            waiter.setSignature(waiterSignature);
                                            waiterList.add(waiter);
                                        }
                                        NLogger.i("当前客服状态 = %d, 客服名称 = %s", supplierStatus, showName);
                                    } else if (2 == type && converId.startsWith(GlobalUtilFactory.getGlobalUtil().templateId)) {
                                        getConversationManager().visitor_chatStatus = supplierStatus;
                                        NLogger.i("当前访客状态 = %d", supplierStatus);
                                    }
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (convertype != 0) {
                        if (supplierStatus == 5 || supplierStatus == 0) {
                            supplierStatus = 1;
                        }
                    } else {
                        if (supplierStatus == 5) {
                            supplierStatus = 0;
                        }
                    }

                    if (nChatUICoreListener != null) {
                        if (forbiddend == 1) {
                            nChatUICoreListener.notifyEnterLeavmsg();
                        } else {
                            if (converInfojo.has("newconver")) {
                                newconver = converInfojo.optInt("newconver");
                                currenctConversationManager.newconver = newconver;
                            }
                            //获取服务名称
                            if (waiterList.size() > 1) {
                                showName = "more";
                                String names = "";
                                for (int i = 0; i < waiterList.size(); i++) {
                                    names = names + waiterList.get(i).getShowName() + ",";
                                }
                                names = names.substring(0, names.length() - 1);
                                currenctConversationManager.waiterSignature = names;
                                currenctConversationManager.waiterIconUrl = "";
                            }

                            if (!(waiterList.size() == 0)) {
                                supplierStatus = 1;
                            }
                            //单服务
                            if (waiterList.size() == 1) {
                                showName = waiterList.get(0).getShowName();
                                currenctConversationManager.waiterId = waiterList.get(0).getUserId();
                                currenctConversationManager.waiterSignature = waiterList.get(0).getSignature();
                                currenctConversationManager.waiterIconUrl = waiterList.get(0).getPortrait();
                                supplierStatus = 1;
                            }
                            nChatUICoreListener.onNotifyConversationInfo(showName, supplierStatus, newconver);
                        }
                    }
                }

                if (requestKFCallback != null) {
                    requestKFCallback.successed();
                    requestKFCallback = null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConversationList(String msg) {

    }

    /**
     * 会话成员状态变化  5006
     */
    @Override
    public void onConversationMemberInfo(String msg) {
        try {
            NLogger.t("接收消息ui层-5006").json(msg);
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String converid = json.optString("converid", "");
            JSONObject jso = json.getJSONObject("member");
            int memberStatus = jso.optInt("chatstatus");
            String userid = jso.optString("userid");
            int type = jso.optInt("type");
            if (memberStatus != supplierStatus) {
                supplierStatus = memberStatus;
                //如果是服务状态变了
                if (nChatUICoreListener != null && GlobalUtilFactory.getGlobalUtil().clientType == 2 && type == 1) {

                    // 从客服列表中移除该成员，只剩一个客服时显示其信息
                    NConversationManager conversationManager = getConversationManager();
                    List<WaiterInfo> waiterList = conversationManager.waiterList;
                    if (waiterList != null) {
                        for (int i = 0; i < waiterList.size(); i++) {
                            if (waiterList.get(i).getUserId().equals(userid)) {
                                waiterList.remove(i);
                            }
                        }
                    }
                    if (waiterList.size() == 1) {
                        WaiterInfo waiterInfo = waiterList.get(0);
                        showName = waiterInfo.getShowName();
                        memberStatus = waiterInfo.getChatStatus();
                        conversationManager.waiterSignature = waiterInfo.getSignature();
                        conversationManager.waiterIconUrl = waiterInfo.getPortrait();
                    }

                    nChatUICoreListener.onNotifyConversationInfo(showName, memberStatus, 0);
                }
                //如果是访客状态
                if (nChatUICoreListener != null && GlobalUtilFactory.getGlobalUtil().clientType == 1 && type == 2) {
                    nChatUICoreListener.onNotifyVistorStatus(memberStatus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConversationTerminated(String msg) {

        /*需要禁用发起评价*/


        try {
            NLogger.t("接收消息ui层-5007").json(msg);
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String reason = json.optString("reason", "");
            if (!TextUtils.isEmpty(reason)) {
                sendSystemMsg("conversationTerminate", reason);
            }
            disableInitiativeEvaluation();
        } catch (Exception e) {
        }
    }

    @Override
    public void onPredictMessage(String msg) {
        try {
            NLogger.t("接收消息ui层-5004").json(msg);
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String converid = json.optString("converid", "");
            String fromuser = json.optString("fromuser", "");
            String message = json.optString("message", "");
            if (SDKCoreManager.getInstance().getNtid().equals(fromuser) || !converid.contains(GlobalUtilFactory.getGlobalUtil().templateId)) {
                return;
            }
            if (!TextUtils.isEmpty(message) && !tempMap.containsKey("msgPredict")) {
                NMsg iMsg = new NMsg();
                iMsg.msgType = 10086;
                iMsg.msgID = "msgPredict";
                iMsg.msgTime = MsgUtils.getMsgTime();
                iMsg.superMsgType = 2;
                iMsg.converID = converid;
                iMsg.sys = 0;
                nChatUICoreListener.notifyPredict(iMsg);
            } else {
                nChatUICoreListener.notifyPredict(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsInfo(String name, String logo, int autoconnect, int evaluationEnable, String settingsInfo) {
        NConversationManager conversationManager = getConversationManager();
        if (conversationManager != null) {
            conversationManager.autoconnect = autoconnect;
            conversationManager.enable_evaluate = evaluationEnable;
        }
        if (nChatUICoreListener != null) {
            nChatUICoreListener.onNotifySettingsInfo(name, logo, settingsInfo);
        }
    }


    /**
     * 判断是否有历史
     */
    public boolean hashHistoryMsg() {
        boolean isHasHistory = false;
        if (GlobalUtilFactory.getGlobalUtil() == null) {
            return false;
        }
        if (NDbManger.getInstance().getNDBHelper() == null) {
            return false;
        }
        if (this.isVisitor()) {
            return isHasHistory;
        }
        Map<String, NMsg> historyMsg = getHistoryMsgFromLocal(1, true);
        if (historyMsg == null || historyMsg.size() == 0) {
            return false;
        }
        if (msgList == null) {
            return false;
        }
        List<NMsg> tempList = new ArrayList<NMsg>();
        for (String key : historyMsg.keySet()) {
            if (!tempMap.containsKey(key)) {
                tempList.add(historyMsg.get(key));
            }
        }
        int i = tempList.size();
        isHasHistory = ((i > 0) ? true : false);
        return isHasHistory;
    }

    public void updateTime() {
        SDKCoreManager.getInstance().updateTime();
    }


    @Override
    public void onQueueInformation(String msg) {
        try {
            NLogger.t("接收消息ui层-5001").json(msg);
            if (GlobalUtilFactory.getGlobalUtil().clientType != 1) {

                /**
                 * 排队中，请求客服回调失败
                 */
                if (requestKFCallback != null) {
                    requestKFCallback.failed(504);
                    requestKFCallback = null;
                }
                NConversationManager currenctConversationManager = getConversationManager();
                JSONObject json = new JSONObject(msg).getJSONObject("body");
                String templateid = json.optString("templateid", "");
                String localTemplateId = GlobalUtilFactory.getGlobalUtil().templateId;
                if (TextUtils.isEmpty(localTemplateId)) {
                    return;
                }
                //返回的templateid为空时，校验requestid
                if (TextUtils.isEmpty(templateid)) {

                    String requestid = json.optString("requestid", "");
                    String requestIdInMemory = currenctConversationManager.getTargetId2RequestIdMap(localTemplateId);
                    if (!requestid.equals(requestIdInMemory)) {
                        return;
                    }
                } else if (!templateid.equals(localTemplateId)) {
                    return;
                }
                if (json.has("content")) {
                    GlobalUtilFactory.getGlobalUtil().leaveMsgNotice = json.optString("content", "");
                } else {
                    GlobalUtilFactory.getGlobalUtil().leaveMsgNotice = null;
                }
                GlobalUtilFactory.getGlobalUtil().forbidden = 0;
                String template_name = json.optString("template_name", "");
                currenctConversationManager.templateName = template_name;
                currenctConversationManager.isQueuing = true;

                String siteid = null;
                try {
                    siteid = json.optString("siteid", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(siteid)) {
                    siteid = GlobalUtilFactory.siteId;
                }
                currenctConversationManager.sellerId = siteid;
                if (!TextUtils.isEmpty(templateid)) {
                    GlobalUtilFactory.getGlobalUtil().templateId = templateid;
                }
                String waiterid = json.optString("waiterid", "");
                String waitername = json.optString("waitername", "");
                currenctConversationManager.waiterId = waiterid;
                currenctConversationManager.waitername = waitername;
                int number = json.optInt("number", 1);
                int support = json.optInt("support", 0);

                if (json.has("forbidden") && json.optInt("forbidden", 0) == 1) {
                    GlobalUtilFactory.getGlobalUtil().forbidden = 1;
                    if (support == 0 && nChatUICoreListener != null) {
                        nChatUICoreListener.notifyEnterLeavmsg();
                    }
                } else {
                    if (support == 0) {
                        if (nChatUICoreListener != null) {
                            nChatUICoreListener.notifyEnterLeavmsg();
                        }
                    } else if (support == 1) {
                        JSONObject sdkjso = json.getJSONObject("queueConfig").getJSONObject("web");
                        int shownums = sdkjso.optInt("shownums", 0);
                        int leavemessage = sdkjso.optInt("leavemessage", 0);
                        int giveupqueue = sdkjso.optInt("giveupqueue", 0);
                        String content = sdkjso.optString("content", "");
                        if (nChatUICoreListener != null) {
                            nChatUICoreListener.onNotifyQueueInfo
                                    ("" + number, leavemessage, giveupqueue, shownums, content, waitername);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUserInformation(String msg) {

    }

    /**
     * 获取本地历史消息
     *
     * @return
     */
    private Map<String, NMsg> getHistoryMsgFromLocal(int num, boolean isFirstLoad) {
        Map<String, NMsg> nmsgJson = new LinkedHashMap<>();
        if (NDbManger.getInstance().getNDBHelper() != null) {
            long lastTime = 0;
            if (isFirstLoad == false && msgList != null) {
                if (msgList.size() > 0) {
                    NMsg nMsg = msgList.get(0);
                    lastTime = nMsg.msgTime;
                }
            }
            List<JSONObject> historyJson;
            if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                historyJson = NDbManger.getInstance().getNDBHelper().selectMsg(GlobalUtilFactory.getGlobalUtil().templateId, num, lastTime);
                if (historyJson != null && historyJson.size() > 0) {
                    parseLocalHistoryMsgs(historyJson, nmsgJson);
                }

            } else {
                List<JSONObject> historyJson1 = NDbManger.getInstance().getNDBHelper().selectMsg(SDKCoreManager.getInstance().getNtid(), num, lastTime);
                List<JSONObject> historyJson2 = NDbManger.getInstance().getNDBHelper().selectMsg(GlobalUtilFactory.getGlobalUtil().toUser, num, lastTime);

                if (historyJson1 != null && historyJson2 != null && (historyJson1.size() + historyJson2.size()) > 0) {
                    parseLocalHistoryMsgs(historyJson1, nmsgJson);
                    parseLocalHistoryMsgs(historyJson2, nmsgJson);
                }
            }
        }
        return nmsgJson;
    }

    /**
     * 获取各会话在本地保存的最后一条消息
     *
     * @return
     */
    private Map<String, NMsg> getHistoryCurrentMsgFromLocal() {
        if (GlobalUtilFactory.getGlobalUtil() == null) {
            return new HashMap<>();
        }
        boolean hasBeenListType = GlobalUtilFactory.getGlobalUtil().hasBeenListType == 0;

        Map<String, NMsg> nmsgJson = new LinkedHashMap<>();
        if (NDbManger.getInstance().getNDBHelper() != null) {
            List<JSONObject> historyJson;
            if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                historyJson = NDbManger.getInstance().getNDBHelper().selectLastMsg();
                if (historyJson != null && historyJson.size() > 0) {
                    for (int i = 0; i < historyJson.size(); i++) {
                        JSONObject jsonObject = historyJson.get(i);
                        NMsg nMsg = new NMsg();
                        nMsg.msgID = jsonObject.optString(hasBeenListType ? "templateId" : "waiterId");
                        nMsg.baseName = jsonObject.optString(hasBeenListType ? "templateName" : "waiterName");

                        JSONArray jarmsg = null;
                        try {
                            if (!jsonObject.optString("lastMsgContent").contains("消息]")) {
                                jarmsg = new JSONArray(jsonObject.optString("lastMsgContent"));
                                JSONObject jsonStr = jarmsg.getJSONObject(0);
                                nMsg.msgContent = jsonStr.optString("text", "");
                            }
                        } catch (JSONException e) {
                            nMsg.msgContent = jsonObject.optString("lastMsgContent");
                        }

                        if (jarmsg == null) {
                            nMsg.msgContent = jsonObject.optString("lastMsgContent");
                        }

                        nMsg.picPath = jsonObject.optString("templateIcon");
                        nMsg.extension = jsonObject.optString("unReadMsgCount");
                        nMsg.msgTime = Long.parseLong(jsonObject.optString("lastMsgTime"));
                        nmsgJson.put(nMsg.msgID, nMsg);
                    }
                }
            }
        } else {
            NLogger.e("历史消息本地，数据库异常NDBHelper  is  null ");
            return nmsgJson;
        }
        return nmsgJson;
    }

    /**
     * 从服务器请求历史消息
     */
    public Map<String, NMsg> getHistoryFromNet() {
        String siteid = GlobalUtilFactory.siteId;
        String userid = "";
        //先获取会话列表
        if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            userid = GlobalUtilFactory.getGlobalUtil().toUser;
        } else if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
            userid = SDKCoreManager.getInstance().getNtid();
        }
        try {
            JSONArray converList = SDKCoreManager.getInstance().getCoversationListByUserid(siteid, userid);
            if (converList == null) {
                return null;
            }
            Map<String, NMsg> nmsgJson = new LinkedHashMap<>();
            int newMsgCount = 0;
            int j = converList.length();
            for (int i = 0; i < j; i++) {
                String converid = converList.getString(i);
                int pageNo = 1;
                int msgCountPrePage = 30;
                while (true) {
                    List<String> historyMsgByConverId = SDKCoreManager.getInstance().getHistoryMsgByConverId(GlobalUtilFactory.siteId, converid, pageNo, msgCountPrePage, 0);
                    if (historyMsgByConverId == null) {
                        return nmsgJson;
                    }
                    if (historyMsgByConverId.size() == 0) {
                        break;
                    }
                    if (converid.startsWith(GlobalUtilFactory.getGlobalUtil().templateId)) {
                        newMsgCount = historyMsgByConverId.size();
                    }
                    NLogger.t("历史消息").i("拉取服务器的历史消息大小: %d", historyMsgByConverId.size());
                    Map<String, NMsg> paserHistoryMsg = paserHistoryMsg(historyMsgByConverId);
                    if (paserHistoryMsg != null) {
                        nmsgJson.putAll(paserHistoryMsg);
                    }
                    pageNo++;

                    if (historyMsgByConverId.size() != msgCountPrePage) {
                        break;
                    } else if (GlobalUtilFactory.getGlobalUtil().isLoadHistory) {
                        break;
                    }
                }
            }
            if (newMsgCount > 0) {
                showHistoryMsg(newMsgCount);
            }
            return nmsgJson;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, NMsg> paserHistoryMsg(List<String> historyMsgByConverId) {
        if (historyMsgByConverId == null || historyMsgByConverId.size() == 0) {
            return null;
        }
        LinkedHashMap<String, NMsg> msgMap = new LinkedHashMap<>();
        int j = historyMsgByConverId.size();
        for (int i = 0; i < j; i++) {
            String msg = historyMsgByConverId.get(i);
            onReceiveMsg(msg, msgMap);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return msgMap;
    }

    /**
     * 解析本地的历史消息
     *
     * @param historyJson
     * @return
     */
    private Map<String, NMsg> parseLocalHistoryMsgs(List<JSONObject> historyJson, Map<String, NMsg> nmsgJson) {
        if (historyJson != null) {
            for (JSONObject json : historyJson) {
                paserLocalHistoryMsg(json, nmsgJson);
            }
            NLogger.t("历史消息").i("本地历史消息大小: %d   实际展示历史消息大小:  %d", historyJson.size(), nmsgJson.size());
        }
        return nmsgJson;
    }

    /**
     * 解析本地的历史消息
     *
     * @param msgJson
     * @param msgMap
     */
    private void paserLocalHistoryMsg(JSONObject msgJson, Map<String, NMsg> msgMap) {
        if (msgJson == null) {
            return;
        }
        String msgType = msgJson.optString("msgType", "");
        String msgContent = msgJson.optString("msgContent", "");
        String msgId = msgJson.optString("msgId", "");
        msgJson.optString("USER_ID", "");
        msgJson.optString("toUsers", "");
        String converId = msgJson.optString("converId", "");
        if (TextUtils.isEmpty(converId)) {
            converId = msgJson.optString("converid", "");
        }
        String msgTime = msgJson.optString("msgTime", "");
        String superMsgType = msgJson.optString("superMsgType", "");

        int msgtype = Integer.parseInt(msgType);
        long msgtime = Long.parseLong(msgTime);
        int supermsgType = Integer.parseInt(superMsgType);
        switch (msgtype) {
            case 11:
                if (2 == supermsgType) {
                    paserLocalReceiveMsg(msgMap, msgJson);
                } else {
                    try {
                        JSONObject json = new JSONObject(msgContent);
                        int sys = json.optInt("sys", -1);
                        String msgcontent = json.optString("message", "");
                        NMsg iMsg = new NMsg();
                        iMsg.msgType = 11;
                        iMsg.superMsgType = supermsgType;
                        iMsg.msgContent = NPhoneEmoji.decode(msgcontent.toString());
                        iMsg.msgID = msgId;
                        iMsg.sys = sys;
                        iMsg.converID = converId;
                        iMsg.msgTime = msgtime;
                        findMsgsendStatus(iMsg, json);
                        msgMap.put(msgId, iMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 12:
                //图片消息
                if (2 == supermsgType) {
                    paserLocalReceiveMsg(msgMap, msgJson);
                } else {

                    try {
                        NMsg iMsg = new NMsg();
                        iMsg.msgType = 12;
                        JSONObject json = new JSONObject(msgContent);
                        iMsg.msgID = msgId;
                        iMsg.picName = json.optString("message");
                        iMsg.msgContent = iMsg.picName;
                        iMsg.thumbPath = json.optString("picthumbpath");
                        iMsg.thumbUrl = json.optString("url");
                        iMsg.sourceUrl = json.optString("sourceurl");
                        iMsg.filePath = json.optString("picpath");
                        iMsg.filesize = json.optString("size");
                        iMsg.sys = json.optInt("sys");
                        iMsg.superMsgType = supermsgType;
                        iMsg.converID = converId;
                        iMsg.msgTime = msgtime;
                        findMsgsendStatus(iMsg, json);
                        msgMap.put(msgId, iMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 13:
                //语音消息
                if (2 == supermsgType) {
                    paserLocalReceiveMsg(msgMap, msgJson);
                } else {

                    try {
                        NMsg iMsg = new NMsg();
                        iMsg.msgType = 13;
                        JSONObject json = new JSONObject(msgContent);
                        iMsg.msgID = msgId;
                        iMsg.picName = json.optString("message");
                        iMsg.msgContent = iMsg.picName;
                        iMsg.thumbPath = json.optString("path");
                        iMsg.thumbUrl = json.optString("url");
                        iMsg.sourceUrl = json.optString("sourceurl");
                        iMsg.filePath = json.optString("picpath");
                        iMsg.filesize = json.optString("size");
                        iMsg.duration = json.optInt("duration");
                        iMsg.sys = json.optInt("sys");
                        iMsg.superMsgType = supermsgType;
                        iMsg.converID = converId;
                        iMsg.msgTime = msgtime;
                        findMsgsendStatus(iMsg, json);
                        msgMap.put(msgId, iMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            case 14:
                if (2 == supermsgType) {
                    paserLocalReceiveMsg(msgMap, msgJson);
                } else {
                    //视频消息
                    try {
                        JSONObject videoContent = new JSONObject(msgContent);
                        NMsg iMsg = new NMsg();
                        iMsg.thumbUrl = videoContent.optString("url");
                        iMsg.picPath = videoContent.optString("picPath");
                        iMsg.msgID = msgId;
                        iMsg.msgType = 14;
                        iMsg.videoPath = videoContent.optString("videoPath", "");
                        iMsg.videoUrl = videoContent.optString("sourceurl");
                        findMsgsendStatus(iMsg, videoContent);
                        iMsg.converID = converId;
                        iMsg.superMsgType = supermsgType;
                        iMsg.msgTime = msgtime;
                        iMsg.sys = videoContent.optInt("sys", -1);
                        msgMap.put(msgId, iMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 17:
                //文件消息
                if (2 == supermsgType) {
                    paserLocalReceiveMsg(msgMap, msgJson);
                }
                break;


            case 15:
                //超媒体
                if (2 == supermsgType) {
                    paserLocalReceiveMsg(msgMap, msgJson);
                }
                break;


            default:
                break;

        }

    }

    /**
     * 消息回执
     *
     * @param msgId
     * @param isSuccessed
     */
    @Override
    public void onSendStatus(String msgId, boolean isSuccessed) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        if (msgId.contains("pre")) {
            return;
        }
        NMsg nMsg = sendingMap.get(msgId);
        if (nMsg != null) {
            NLogger.t("消息回执").i("发送消息回执sendingMap大小: %s；msgId：%s；content：%s", sendingMap.size(), msgId, nMsg.msgContent);
            nMsg.sendStatus = isSuccessed ? 1 : 2;
            SDKCoreManager.getInstance().updateMsgStatus(msgId, nMsg.sendStatus);
            sendingMap.remove(msgId);
            if (nChatUICoreListener != null) {
                nChatUICoreListener.notifySendStatus(sendingMap.size() == 0 ? false : true);
            }
            if (resultListener != null) {
                if (nMsg.msgType == 11) {
                    resultListener.onSendMsgResult(isSuccessed, nMsg.msgContent);
                }
            }
            addMsgQuenu(nMsg);
        } else if (isSuccessed) {
            NLogger.t("消息回执").i("更改发送消息状态,未查到该条消息,msgid: %s", msgId);
            NMsg nMsg1 = tempMap.get(msgId);
            if (nMsg1 != null) {
                if (nMsg1.sendStatus == 2 && nMsg1.superMsgType != 0) {
                    nMsg1.sendStatus = 1;
                    if (nChatUICoreListener != null) {
                        nChatUICoreListener.refreshListView();
                    }
                }
            }
            //更改数据库的状态
            NDbManger.getInstance().getNDBHelper().upDateMsg(msgId, 1);
        }
    }

    /**
     * 将发送中的消息置为失败，并清空发送队列
     */
    public void changeMsgStatus() {
        Iterator<Map.Entry<String, NMsg>> it = sendingMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, NMsg> entry = it.next();
            NMsg msg = entry.getValue();
            if (msg.sendStatus == 0) {
                msg.sendStatus = 2;
                addMsgQuenu(msg);
                SDKCoreManager.getInstance().updateMsgStatus(msg.msgID, msg.sendStatus);
                if (resultListener != null) {
                    if (msg.msgType == 11) {
                        resultListener.onSendMsgResult(false, msg.msgContent);
                    }
                }
            }
        }
        sendingMap.clear();
    }

    public void getGoodsInfo(final String goodsId) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                String goodsInfo = SDKCoreManager.getInstance().getGoodInfo(goodsId);
                if (nChatUICoreListener != null) {
                    nChatUICoreListener.showGoods(goodsInfo);
                }
            }
        });
    }

    @Override
    public void onFastQuestion(String msg) {
        try {
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String id = json.optString("groupId", "");
            String groupName = json.optString("groupName", "");
            int groupId = json.optInt("groupId", 0);
            String creater = json.optString("creater", "");
            long createdTime = json.optLong("createdTime", 0);
            String updater = json.optString("updater", "");
            long updateTime = json.optLong("updateTime", 0);

        } catch (Exception e) {
        }
    }

    /**
     * 接收邀评信息  5031
     *
     * @param msg
     */
    @Override
    public void onInviteConversationEvaluation(String msg) {
        try {
            NLogger.t("接收消息ui层-5031").json(msg);
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String converid = json.optString("converid", "");
            if (nChatUICoreListener != null) {
                nChatUICoreListener.onNotifyInviteEvaluate(converid);

            }
        } catch (Exception e) {

        }
    }

    /**
     * 系统消息  6201
     *
     * @param msg
     */
    @Override
    public void onSystemMessage(String msg) {
        try {
            NLogger.t("接收消息ui层-6201").json(msg);
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String messageid = json.optString("messageid", "");
            String converid = json.optString("converid", "");
            int errortype = 1;
            if (json.has("errortype")) {
                errortype = json.optInt("errortype", 1);
            }
            long createat = json.optLong("createat", 0);
            int fromtype = json.optInt("fromtype", 0);
            int msgtype = json.optInt("msgtype", 1);
            if (1 == msgtype) {
                JSONObject optJson = json.optJSONObject("message");
                JSONArray optArray = optJson.optJSONArray("summary");
                int j = optArray.length();
                for (int i = 0; i < j; i++) {
                    JSONObject jso = optArray.getJSONObject(i);
                    jso.optString("id", "");
                    jso.optString("content", "");
                }
            } else if (2 == msgtype) {
                //不处理
            } else if (3 == msgtype) {
                String string = json.opt("message").toString();
                if (!string.contains("result") && converid.contains(GlobalUtilFactory.getGlobalUtil().templateId)) {
                    String message = json.optString("message", "");
                    nChatUICoreListener.onNotifyEvaluatedResult(errortype, string, MsgUtils.getMsgTime());
                } else {
                    JSONObject optJson = json.optJSONObject("message");
                    String result = optJson.optString("result", "");
                    String remark = optJson.optString("remark", "");
                }
            } else if (19 == msgtype) {
                try {
                    JSONObject optJson = json.optJSONObject("message");
                } catch (Exception e) {
                    String optString = json.optString("message", "");
                }
            }
        } catch (Exception e) {
        }
    }

    public void exitConversation(String converId) {
        SDKCoreManager.getInstance().exitConversation(converId);
    }


    /**
     * 退出排队
     */
    public void exitQueue(int headTo) {
        SDKCoreManager.getInstance().exitQueue(headTo);
    }

    public void leaveConversation(String converId) {
        SDKCoreManager.getInstance().leaveConversation(converId);
        uiConverId = "";
    }

    public void joinConversation(String converId, int converType) {
        SDKCoreManager.getInstance().joinConversation(converId, converType);
    }

    /**
     * 发送预测消息
     *
     * @param msg
     */
    public void sendPredictMsg(String msg) {
        SDKCoreManager.getInstance().predicMsg(msg);
    }

    /**
     * 接受视频通话
     */
    public void jionVideoChat() {
        SDKCoreManager.getInstance().remoteCallBackStreamMedia(uiConverId, 2,
                GlobalUtilFactory.appContext.getString(R.string.nt_answer_video_chat));
        showRightTextMsg(GlobalUtilFactory.appContext.getString(R.string.nt_answer_video_chat), 1);
    }

    /**
     * 发送请求开始视频通话
     */

    public void startChatVideo() {
        SDKCoreManager.getInstance().remoteStreamMedia(uiConverId, 2, "视频聊天");
    }

    /**
     * 拒绝视频通话
     */
    public void refuseVideoChat() {
        SDKCoreManager.getInstance().remoteCallBackStreamMedia(uiConverId, 3, "拒绝");
        showRightTextMsg(GlobalUtilFactory.appContext.getString(R.string.nt_reject_video_chat), 1);
    }

    /**
     * 离开视频通话
     */
    public void leaveVideoChat(String description, long duration) {
        SDKCoreManager.getInstance().remoteLeaveStreamMedia(uiConverId, description, duration);
    }


    /**
     * 获取用户信息
     */
    public void getUserInfo() {
        SDKCoreManager.getInstance().getUser();
    }

    /**
     * 获取用户的会话列表
     *
     * @param userid
     */
    public void getUserInfoList(String userid) {
        SDKCoreManager.getInstance().getUserConversation(userid);
    }

    /**
     * 获取用户的历史会话列表
     */
    public void getUserHistoryConversation(int rp, int istart, String callbackid) {
        SDKCoreManager.getInstance().getUserHistoryConversions(rp, istart, callbackid);
    }

    /**
     * 发送任务总结
     */
    public void sendSummary(String converid, RemoteSummaryConversation.NtSummary... msmmu) {
        SDKCoreManager.getInstance().sendSummary(converid, msmmu);
    }

    /**
     * 发送留言
     *
     * @param leaveinfos
     */
    public void sendLeaveMsg(String leaveinfos) {
        SDKCoreManager.getInstance().sendLeaveMsg(leaveinfos);
    }


    /**
     * 获取快捷问题
     */
    public void getFastQuestion(String templateid, String etype) {
        SDKCoreManager.getInstance().getFastQuestion(templateid, etype);
    }

    @Override
    public void onUserHistoryConversations(String msg) {
        try {
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String callbackid = json.optString("callbackid", "");
            String userid = json.optString("userid", "");
            JSONArray jsa = json.optJSONArray("historyConversations");
        } catch (Exception e) {

        }
    }

    @Override
    public void onGetGroupListResult(String msg) {
        try {
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            JSONArray jsonArray = json.optJSONArray("groups");
            int j = jsonArray.length();
            for (int i = 0; i < j; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String id = object.optString("groupId", "");
                String groupName = object.optString("groupName", "");
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void onGetGroupUsersResult(String msg) {
        try {
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            String groupid = json.optString("groupid");
            String type = json.optString("type", "");
            JSONArray jsa = json.optJSONArray("users");
            int j = jsa.length();
            for (int i = 0; i < j; i++) {
                JSONObject jso = jsa.optJSONObject(i);
                int jsoLevel = jso.optInt("level");
                String showname = jso.optString("showname", "");
                int status = jso.optInt("status");
                String userid = jso.optString("USER_ID", "");
                String username = jso.optString("username");
            }
        } catch (Exception e) {

        }

    }

    public void sendConversationAssociate(String converid, String taskid, String vistorname, int cooptype, String description,
                                          NConversationAssociate.NCooperateTargets... nCooperateTargetses) {
        SDKCoreManager.getInstance().sendConversationAssociate(converid, taskid, vistorname, cooptype, description, nCooperateTargetses);
    }

    public void sendConversationAssociateResult(String converid, int operation, String taskid, int cooptype, String description) {
        SDKCoreManager.getInstance().sendConversationAssociateResult(converid, operation, taskid, cooptype, description);
    }

    @Override
    public void onConversationCooperate(String msg) {

        try {
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            int cooptype = json.optInt("cooptype", 1);
            String taskid = json.optString("taskid", "");
            String converid = json.optString("converid", "");
            String vistorname = json.optString("vistorname", "");
            String description = json.optString("description", "");
            long strattime = json.optLong("starttime", 0);
            int expiretime = json.optInt("expiretime");
            JSONObject jso = json.optJSONObject("source");
            String id = jso.optString("id");
            String nichname = jso.optString("nickname");
            String showname = jso.optString("showname");
            String vistorPortrait = jso.optString("vistorPortrait");
            if (nChatUICoreListener != null) {
                if (id.equals(SDKCoreManager.getInstance().getNtid())) {
                    nChatUICoreListener.sendTransferResult(expiretime / 1000, taskid);
                } else {
                    nChatUICoreListener.onShowTransferTip(showname, expiretime / 1000, taskid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复转接信息
     *
     * @param msg
     */
    @Override
    public void onConversationCooperateResult(String msg) {
        try {
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            int cooptype = json.optInt("cooptype", 1);
            String converid = json.optString("converid", "");
            int operation = json.optInt("operation");
            String description = json.optString("description");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param appkey
     */
    public void getSettingsInfo(String appkey) {
        SDKCoreManager.getInstance().getChatWinSettings(appkey);
    }

    /**
     * @param appkey
     * @return
     */
    public String getSettingsInfoForLocal(String appkey) {
        return SDKCoreManager.getInstance().getChatWinSettingsForLocal(appkey);
    }

    /**
     * 获取会话管理对象
     *
     * @return
     */
    public NConversationManager getConversationManager() {
        return SDKCoreManager.getInstance().getConversationManager();
    }

    /**
     * 获取当前会话信息
     *
     * @return
     */
    public ConversationInfo getCurrentConversationInfo() {
        return TextUtils.isEmpty(uiConverId) ? null : getConversationManager().getConversationInfo(uiConverId);
    }

    /**
     * 请求客服中回调接口
     */
    @Override
    public void onRequestingKf() {
        if (nChatUICoreListener != null) {
            if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                nChatUICoreListener.onNotifyConversationInfo(
                        GlobalUtilFactory.appContext.getResources().getString(R.string.xn_sdk_kefuname), -1, -1);
            }
        }
    }

    @Override
    public void onLeaveMsgInfo(String appkey, String templateid, int useable, int isNotice, String noticeContent, String kfname, List<LeaveMsgSettingBody> leaveMsgSettingList) {
        NConversationManager currenctConversationManager = getConversationManager();
        if (currenctConversationManager != null) {
            currenctConversationManager.isNotice = isNotice;
            currenctConversationManager.siteId = appkey;
            currenctConversationManager.templateid = templateid;
            currenctConversationManager.leaveuseable = useable;
            currenctConversationManager.noticeContent = noticeContent;
            currenctConversationManager.kfname = kfname;
            currenctConversationManager.leaveMsgSettingList = leaveMsgSettingList;
        }
    }

    @Override
    public void loginIM(LorrolorCoreCallback loginIMCallback) {
        iMCallback = loginIMCallback;
        NLogger.t("请求客服").i("请求客服 999 连接模式: " + getConversationManager().autoconnect);
        if (getConversationManager().autoconnect == 0) {
            NLogger.t("请求客服").i("请求客服 999 连接模式: 0");
            SDKCoreManager.getInstance().autoLoginIM(2);
        }
    }

    public void requestWaiter() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                NLogger.t("请求客服").i("请求客服 333333");
                SDKCoreManager.getInstance().startChat();
            }
        });
    }

    public void requestWaiter(LorrolorCoreCallback msgListCallback) {
        requestKFCallback = msgListCallback;
        SDKCoreManager.getInstance().startChat();
    }

    public int init(final Context context, GlobalConfig globalConfig, LorrolorCoreCallback lorrolorCoreCallback) {
        nContext = context.getApplicationContext();
        initSkin(context);
        // a new visitor or site: the last one's conversation is not this one's
        uiConverId = "";
        // after destroyNSDK the core manager is a new one: it takes this UI core as its listener again
        SDKCoreManager.getInstance().setNSDKCoreListener(this);
        int ret = SDKCoreManager.getInstance().init(context, globalConfig, lorrolorCoreCallback);
        //每次启动从本地取数据
        getLocalConfig();

        return ret;
    }

    /**
     * 从xml文件中获取服务器地址
     */
    public String getFlashServer(Context context) {
        String serverurl = null;
        try {
            JSONObject jso = getAllFlashServer(context);
            Iterator<String> keys = jso.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                boolean b = key.contains("@@");
                if (b) {
                    serverurl = jso.getString(key);
                    NLogger.t("服务器地址").i("serverurl=" + serverurl);
                    break;
                }
            }
        } catch (Exception e) {

        }
        return serverurl;
    }

    public void init4app(final Context context, GlobalConfig globalConfig) {
        initSkin(context);
        SDKCoreManager.getInstance().init4app(context, globalConfig);

    }

    public void initSkin(final Context context) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                SkinManager.getInstance().init(context.getApplicationContext());
                setUpSkinFile(context.getApplicationContext());
                //还原至初始值
                SkinManager.getInstance().loadSkin(null);
                SkinConfig.setCanChangeStatusColor(true);
                SkinConfig.setDebug(true);
            }
        });
    }

    private void setUpSkinFile(Context context) {
        try {
            String[] skinFiles = context.getAssets().list("skin");
            for (String fileName : skinFiles) {
                File file = new File(SkinFileUtils.getSkinDir(context), fileName);
                SkinManager.getInstance().deleteOldSkinFile(fileName);
                SkinManager.getInstance().upDataSkinFileName(fileName);
                if (!file.exists()) {
                    SkinFileUtils.copySkinAssetsToDir(context, fileName, SkinFileUtils.getSkinDir(context));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int destroyNSDK() {
        return SDKCoreManager.getInstance().destroyNSDK();
    }

    public int login(String userid, String usersig, LorrolorCoreCallback loginCallback) {
        //每次登陆前都清理缓存
        clearHistoryList();
        uiConverId = "";
        NLogger.t("销毁").i("AutoLogin 连接了IM000aaaaaaaaaaa");
        return SDKCoreManager.getInstance().login(userid, usersig, loginCallback);
    }

    public int logout() {
        uiConverId = "";
        return SDKCoreManager.getInstance().logout();
    }

    /**
     * 上报轨迹
     *
     * @param trailbody
     * @return
     */
    public int startTrail(final TrailCollector... trailbody) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                SDKCoreManager.getInstance().startAction(TrailType.none, trailbody);
            }
        });
        return 0;
    }

    /**
     * 推送消息发送上报消息的行为
     *
     * @param trailbody
     * @return
     */
    @Override
    public int startPushTrail(final TrailCollector... trailbody) {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                SDKCoreManager.getInstance().startAction(TrailType.push, trailbody);
                // 上报轨迹后，未上报过推送信息时再上报一条推送信息
                int uploadPushEnable = (Integer) SDKCoreManager.getInstance().getConfig("UPLOAD_PUSH_ENABLE", 0, "UPLOAD_PUSH");
                if (uploadPushEnable == 0 && PushManagerFactory.getInstance() != null) {
                    PushManagerFactory.getInstance().reportPushInfo(SDKCoreManager.getInstance().getNtid(), PushType.jpush, "android");
                }
            }
        });
        return 0;
    }

    /**
     * 超媒体，处理点击事件，链接
     */
    @Override
    public void getHyperMsg(String url) {
        if (_OnHyperMsgListener != null && url.contains("http")) {
            _OnHyperMsgListener.OnOpenHyperUrl(url);
        } else {
            Intent intent = new Intent();
            String packageName = GlobalUtilFactory.appContext.getPackageName();
            if (url.equals("leavemsg")) {
                intent.setAction(packageName + ".leaveactivity");
            } else {
                intent.setAction(packageName + ".exploreactivity");
                intent.putExtra("urlintextmsg", url);
            }
            if (nChatUICoreListener != null) {
                nChatUICoreListener.onNotifyOpenHyperPage(intent);
            }
        }
    }

    /**
     * 超媒体打开其他页面
     *
     * @param str
     */
    @Override
    public void setHyper4OpenOtherPage(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        if (_OnHyperPageListener != null) {
            _OnHyperPageListener.OnOpenHyperPage(str);
        } else {

            try {
                JSONObject json = new JSONObject(str);
                String method = json.optString("method");
                JSONObject js = json.optJSONObject("params");
                String src = js.optString("src");
                Intent intent = new Intent();
                String packageName = GlobalUtilFactory.appContext.getPackageName();
                if ("pop".equals(method)) {
                    intent.setAction(packageName + ".popHyper");
                    intent.putExtra("data", src);
                    if (nChatUICoreListener != null) {
                        nChatUICoreListener.openOtherPage4pop(intent);
                    }
                } else if ("leavemsg".equals(method)) {
                    intent.setAction(packageName + ".leaveactivity");
                    if (nChatUICoreListener != null) {
                        nChatUICoreListener.onNotifyOpenHyperPage(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void sendHyperText(String keyword) {
        sendTextMsg(keyword);
    }

    @Override
    public void onRobotSwitchResult(String msg) {
        try {
            NLogger.t("接收消息ui层-5026").i(msg);
            JSONObject json = new JSONObject(msg).getJSONObject("body");
            JSONObject msgContent = new JSONObject();
            String reason = json.optString("reason", "");

            msgContent.put("message", reason);
            json.put("msgType", 10);
            json.put("msgContent", msgContent);
            String s = json.toString();

            NConversationManager currenctConversationManager = getConversationManager();
            currenctConversationManager.sellerId = GlobalUtilFactory.siteId;
            try {
                String templateid = json.optString("templateid", "");
                String waiterid = json.optString("waiterid", "");
                String waitername = json.optString("waitername", "");
                String content = json.optString("content", "");

                GlobalUtilFactory.getGlobalUtil().leaveMsgNotice = content;
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.onReceiveMsg(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化PUSH
     *
     * @param context
     */
    @Override
    public void initNtPush(Context context, PushType pushType) {
        try {
            if (PushManagerFactory.getInstance() != null) {
                GlobalUtilFactory.pushType = pushType.toString();
                PushManagerFactory.getInstance().initPush(context);
                NLogger.t("推送").i("初始化push成功");
            } else {
                NLogger.t("推送").i("初始化push失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置PUSH开关
     *
     * @param b
     */
    @Override
    public void setPushEnable(boolean b) {
        try {
            if (PushManagerFactory.getInstance() != null) {
                GlobalUtilFactory.pushEnable = b;
                if (b) {
                    PushManagerFactory.getInstance().resumePush(GlobalUtilFactory.appContext);
                } else {
                    PushManagerFactory.getInstance().stopPush(GlobalUtilFactory.appContext);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivePushMessage(Bundle bundle) {
        if (GlobalUtilFactory.checkPushEnable() && PushManagerFactory.getInstance() != null) {
            PushManagerFactory.getInstance().onReceivePushMessage(bundle);
        }
    }

    /**
     * 接收到视频聊天的结果，添加监听器
     *
     * @param operation
     * @param description
     */
    @Override
    public void onChatVideoResult(int operation, String description) {
        if (onChatVideoMsgListener != null) {
            onChatVideoMsgListener.onChatVideoResult(operation, description);
        }
    }

    /**
     * 接收到视频聊天中，对方离开的消息，添加监听器
     *
     * @param uid
     * @param description
     */
    @Override
    public void onChatVideoLeave(String uid, String description) {
        if (onChatVideoMsgListener != null) {
            onChatVideoMsgListener.onUserLeave(uid, description);
        }
    }

    @Override
    public void onNotifyChatVideo(int operation, String description) {
        if (onChatVideoMsgListener != null) {
            onChatVideoMsgListener.onStartChatVideo(operation, description);
        }
    }

    @Override
    public void onConversationLeaved() {

       /*需要禁用发起评价*/
        uiConverId = "";
        disableInitiativeEvaluation();
    }

    private void disableInitiativeEvaluation() {
        /*设置主动评价为不可用*/
        ConversationInfo currentConversationInfo = getCurrentConversationInfo();
        if (currentConversationInfo != null) {
            currentConversationInfo.setInitiative_evaluate(false);
            if (nChatUICoreListener != null) {
                NChatUIUtil.getIns().setEvaluateSuccess(nContext);
            }
        }
    }

    /**
     * 设置底部按钮
     *
     * @param id
     */
    @Override
    public void setCustomButton(int id, boolean isShowCount, View.OnClickListener onClickListener) {

    }

    public void setOnCustomButtonListener(OnCustomButtonListener onCustomButtonListener) {
        this.onCustomButtonListener = onCustomButtonListener;
    }

    public void removeOnCustomButtonListener() {
        if (onCustomButtonListener != null) {
            this.onCustomButtonListener = null;
        }
    }

    public OnCustomButtonListener getOnCustomButtonListener() {
        return onCustomButtonListener;
    }

    /**
     * 保存修改信息,供外部调用访问
     *
     * @param config
     */
    public void saveLocalConfig(LocalConfig config) {
        if (config != null) {
            try {
                boolean isShowKefuName = false;
                isShowKefuName = config.isShowKFName;
                GlobalUtilFactory.getGlobalUtil().isShowKFName = isShowKefuName;
                SDKCoreManager.getInstance().saveConfig("isShowKFName", isShowKefuName, "localConfig");
                if (nChatUICoreListener != null) {
                    nChatUICoreListener.refreshListView();
                }
            } catch (Exception e) {
                NLogger.e("saveLocalConfig抛异常");
            }
        }
    }

    /**
     * 获取本地的修改数据
     * 异步操作
     */

    public void getLocalConfig() {
        NtThreadPools.getInstance().getThread().execute(new Runnable() {
            @Override
            public void run() {
                boolean isShow;
                try {
                    isShow = (Boolean) SDKCoreManager.getInstance().getConfig("isShowKFName", false, "localConfig");
                    GlobalUtilFactory.getGlobalUtil().isShowKFName = isShow;
                    NLogger.t("客服名字").i("" + GlobalUtilFactory.getGlobalUtil().isShowKFName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public <T> T getConfig(String key, Object defaultValue, String configDBKey) {
        return SDKCoreManager.getInstance().getConfig(key, defaultValue, configDBKey);
    }

    /**
     * @param context
     * @return
     */
    public JSONObject getAllFlashServer(Context context) {
        JSONObject jso = null;
        try {
            jso = XmlParseUtil.parseXml(context.getAssets().open("xnsdkconfig.xml"));
            NLogger.t("服务器地址").json(jso.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jso;
    }

    private void clearHistoryList() {
        if (tempMap != null) {
            tempMap.clear();
        }
        if (msgList != null) {
            msgList.clear();
        }
    }

    public boolean isVisitor() {
        return false;
    }

    private static final int MAX_NUM_MSG = 100;

    public void changeSiteId() {
        SDKCoreManager.getInstance().destroyIMCC();
    }

    public IPushManager getPushManager() {
        return SDKCoreManager.getInstance().getPushmanagerFactory();
    }

    public void clearUnreadMsgMap() {
        if (unreadMsgMap != null) {
            unreadMsgMap.clear();
        }
        tempUnreadNum = 0;
    }
}
