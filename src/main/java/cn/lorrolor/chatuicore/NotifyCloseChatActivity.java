package cn.lorrolor.chatuicore;

/**
 * 通知聊天窗口关闭（如评价提交后需要关闭聊天窗口）
 */
public interface NotifyCloseChatActivity {

    void onNotifyCloseChatActivity();
}
