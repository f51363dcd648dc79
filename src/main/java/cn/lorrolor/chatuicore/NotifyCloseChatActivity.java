/*
 * Callback through which the chat activity is asked to close.
 */
package cn.lorrolor.chatuicore;

/**
 * 通知关闭聊天窗口
 */
public interface NotifyCloseChatActivity {
    void onNotifyCloseChatActivity();
}
