package cn.lorrolor.api.inf.outer;

/**
 * 视频聊天消息监听
 */
public interface OnChatVideoMsgListener {
    /**
     * 对方对视频请求的回应
     */
    void onChatVideoResult(int operation, String description);

    /**
     * 对方离开视频
     */
    void onUserLeave(String uid, String description);

    /**
     * 对方发起视频
     */
    void onStartChatVideo(int operation, String description);
}
