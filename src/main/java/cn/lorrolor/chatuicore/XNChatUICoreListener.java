/*
 * Declares the callbacks through which SDK events reach the chat UI: message list refreshes, send
 * status, queue and transfer updates, evaluation and invitation events, settings values and
 * requests to open other pages. An implementer supplies every method, since none has a default
 * body.
 */
package cn.lorrolor.chatuicore;

import android.content.Intent;

import cn.lorrolor.utils.entity.NMsg;

import java.util.List;

public interface XNChatUICoreListener {
    /**
     * 通知UI刷新底部超媒体
     *
     * @param content
     * @param barTitle
     */
    public void notifyRreshButtomHyperMedia(String content, String barTitle);

    /**
     * Hands over a ready Intent; starting it, and from which context, is left to the implementer,
     * as with openOtherPage4pop.
     */
    void onNotifyOpenHyperPage(Intent intent);

    /**
     * Receives the conversation ID as a long, whereas onNotifyInviteEvaluate and
     * onNotifyConversationInfo receive it as a String.
     */
    void onNotifyEvaluatedResult(int interActionType, String content, long conversationID);

    /**
     * 通知界面更新listView
     */
    void refreshListView();

    /**
     * 聊天消息数据刷新回调
     *
     * @param msgInfos  消息列表
     * @param info      相关消息
     * @param freshType 刷新类型
     */
    void onNotifyFreshListview(List<NMsg> msgInfos, NMsg info, int freshType);

    // 发送状态反馈，是否需要刷新listview
    void notifySendStatus(boolean shouldFresh);

    void notifyEnterLeavmsg();

    void openOtherPage4pop(Intent intent);

    void sendTransferResult(int code, String info);

    //显示转接时候的UI
    void onShowTransferTip(String senderId, int status, String tip);

    void onNotifySettingsInfo(String infoType, String infoValue, String ext);

    // 访客在线状态变化的回调
    void onNotifyVistorStatus(int refreshType);

    void notifyPredict(NMsg nMsg);

    void notifyGiveUPQuene(boolean isShow);

    void notifySnapView(String url, String title, int conversationManager);

    void onNotifyQueueInfo(String waitTime, int type, int rankNum, int minute, String queuedId, String tip);

    // 是否查询历史消息
    void onNotifyFreshHistoryMsg(boolean isHasMore, final long conversaitonID);

    /**
     * 通知显示商品详情界面
     *
     * @param itemId  商品
     */
    void showGoods(String itemId);

    /**
     * SDK通知邀请评价回调
     * @param conversaitonID
     */
    void onNotifyInviteEvaluate(String conversaitonID);


    /**
     * SDK通知更新会话状态监听
     */
    void onNotifyConversationInfo(String conversationID, int queueType, int conversationManagerType);

}
