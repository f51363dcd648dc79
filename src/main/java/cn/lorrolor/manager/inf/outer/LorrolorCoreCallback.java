package cn.lorrolor.manager.inf.outer;

/**
 * 初始化、登录等操作的结果回调，可能在工作线程上调用
 */
public interface LorrolorCoreCallback {
    /**
     * This may run on a worker thread, so UI work must be posted to the main thread.
     */
    void successed();

    /**
     * @param errorCode e.g. 203 bad init, 11001 account init failed, 11004 same user logged in
     *                  again, 11005 no network, 12001 no ntid, 12002 no token, 504 queueing
     */
    void failed(int errorCode);
}
