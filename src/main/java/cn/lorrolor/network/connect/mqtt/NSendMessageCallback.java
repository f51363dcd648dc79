/*
 * Callback that reports only whether a publish succeeded or failed.
 */
package cn.lorrolor.network.connect.mqtt;

/**
 * mqtt 发布结果回调
 */
public interface NSendMessageCallback {

    void onSuccessed();

    void onFailed();
}
