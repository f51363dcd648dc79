/*
 * Receives each incoming nmsg message as its JSON text.
 */
package cn.lorrolor.api.inf.outer;

/**
 * 接收nmsg消息监听
 */
public interface OnReceiveNMsgListener {
    void onReceiveNMsg(String msgJson);
}
