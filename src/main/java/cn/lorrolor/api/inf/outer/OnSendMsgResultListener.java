/*
 * Reports whether sending an nmsg message succeeded, together with its content.
 */
package cn.lorrolor.api.inf.outer;

/**
 * 发送nmsg消息结果监听
 */
public interface OnSendMsgResultListener {
    void onSendMsgResult(boolean isSuccess, String content);
}
