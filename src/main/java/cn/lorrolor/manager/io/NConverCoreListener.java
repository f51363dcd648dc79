/*
 * The interface through which core code reaches the UI layer. Most methods deliver one event as a
 * JSON string from the parsers. A few pass ready-made fields, such as settings, leave-message
 * settings, send receipts and video results. Others are actions, not events: logging in to IM,
 * starting trails, handling hyperlinks, setting up push and adding custom buttons.
 */
package cn.lorrolor.manager.io;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.lorrolor.conversation.msgutil.LeaveMsgSettingBody;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.push.PushType;
import cn.lorrolor.trailcollector.TrailCollector;

import java.util.List;

/**
 * 核心层到界面层的会话回调
 * <p>
 * The String payloads are the JSON produced by the conversation/receive parsers.
 */
public interface NConverCoreListener {
    void onReceiveMsg(String msg);

    /**
     * @param status 10 logged in, 11 login failed, 20 disconnected
     */
    void onIMStatus(int status);

    void onConversationInformation(String msg);

    void onConversationList(String msg);

    void onConversationMemberInfo(String msg);

    void onConversationTerminated(String msg);

    void onPredictMessage(String msg);

    /**
     * The name, logo and two int flags come already extracted, with the full settings string
     * passed beside them.
     */
    void onSettingsInfo(String name, String logo, int autoconnect, int evaluationEnable, String settingsInfo);

    void onQueueInformation(String msg);

    void onUserInformation(String msg);

    void onSendStatus(String msgId, boolean isSuccessed);

    void onFastQuestion(String msg);

    void onInviteConversationEvaluation(String msg);

    void onSystemMessage(String msg);

    void onUserHistoryConversations(String msg);

    void onGetGroupListResult(String msg);

    void onGetGroupUsersResult(String msg);

    void onConversationCooperate(String msg);

    void onConversationCooperateResult(String msg);

    void onRequestingKf();

    /**
     * Leave-message settings arrive as plain fields plus a list of LeaveMsgSettingBody entries
     * rather than JSON.
     */
    void onLeaveMsgInfo(String appkey, String templateid, int useable, int isNotice, String noticeContent, String kfname, List<LeaveMsgSettingBody> leaveMsgSettingList);

    /**
     * The login result comes back through the callback, not a return value.
     */
    void loginIM(LorrolorCoreCallback loginIMCallback);

    /**
     * Varargs, so it can be called with no trail at all. The int it returns is a status for the
     * caller.
     */
    int startPushTrail(TrailCollector... trailbody);

    void getHyperMsg(String url);

    void setHyper4OpenOtherPage(String str);

    void sendHyperText(String keyword);

    void onRobotSwitchResult(String msg);

    void initNtPush(Context context, PushType pushType);

    void setPushEnable(boolean b);

    void onReceivePushMessage(Bundle bundle);

    void onChatVideoResult(int operation, String description);

    void onChatVideoLeave(String uid, String description);

    void onNotifyChatVideo(int operation, String description);

    void onConversationLeaved();

    void setCustomButton(int id, boolean isShowCount, View.OnClickListener onClickListener);
}
