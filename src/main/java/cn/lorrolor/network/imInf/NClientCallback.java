package cn.lorrolor.network.imInf;

/**
 * IM 客户端回调: 每次连接结果 (NIMLogicManager.onConnectResult)
 */
public interface NClientCallback {

    /**
     * Receives true when a connection attempt succeeded, false otherwise.
     */
    void onLoginStatus(boolean result);
}
