package cn.lorrolor.api.inf.outer;

/**
 * 消息长按监听，设置后替代默认的复制弹窗
 */
public interface OnMsgLongClickListener {
    /**
     * @param leftOrRight message view type (left = received, right = sent)
     * @param msgContent  the message's raw content
     */
    void onMsgLongClick(int leftOrRight, String msgContent);
}
