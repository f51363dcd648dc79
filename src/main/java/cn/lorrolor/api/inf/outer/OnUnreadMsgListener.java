package cn.lorrolor.api.inf.outer;

/**
 * 未读消息监听
 */
public interface OnUnreadMsgListener {
    /**
     * @param fromUid     template id or waiter id the message belongs to
     * @param fromName    sender's shown name
     * @param content     message text
     * @param timeStamp   message time, ms
     * @param unReadCount unread messages of that conversation
     */
    void onUnReadMsg(String fromUid, String fromName, String content, long timeStamp, int unReadCount);
}
