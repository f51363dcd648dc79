/*
 * Callback that reports whether the long-connection handshake succeeded or failed.
 */
package cn.lorrolor.network.netcore;

/**
 * 长连接握手结果回调
 */
public interface NConnectionCallback {

    void onSuccessed();

    void onFailed();
}
