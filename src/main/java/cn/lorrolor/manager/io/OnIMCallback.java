package cn.lorrolor.manager.io;

/**
 * IM连接回调
 */
public interface OnIMCallback {
    /**
     * @param status 10 logged in, 11 login failed, 20 disconnected
     */
    void onLoginStatus(int status);

    /**
     * Receipt of a sent message.
     */
    void onSendMsgStatus(String msgId, boolean isSuccess);
}
