package cn.lorrolor.network.imInf;

import cn.lorrolor.network.message.NIMMessage;

/**
 * IM 用户回调: 登录状态, 收到的文档消息, 消息发送结果 (NIMLogicManager 调用, NIMManager 实现)
 */
public interface NIMCallback {

    /**
     * @param status NIMLogicManager.STATUS_LOGIN_SUCCESS(10) / STATUS_LOGIN_FAILED(11) / STATUS_DISCONNECTED(20)
     */
    void onLoginStatus(int status);

    /**
     * Called with each document message the connection receives.
     */
    void onMessageArrived(NIMMessage message);

    /**
     * Reports the send result of the message with this id.
     */
    void onMessageSendStatus(String messageId, boolean isSuccess);
}
