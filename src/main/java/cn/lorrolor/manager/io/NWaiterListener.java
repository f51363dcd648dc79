package cn.lorrolor.manager.io;

/**
 * 客服端监听
 */
public interface NWaiterListener {
    /**
     * Raw IM payload, for the waiter app (clientType 1).
     */
    void onReceiveMsg(String infoStr);

    /**
     * IM status: 10 logged in, 11 login failed, 20 disconnected.
     */
    void onIMConnectStatus(int status);
}
