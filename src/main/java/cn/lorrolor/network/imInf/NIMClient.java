/*
 * Singleton front end for the IM connection. init calls GlobalTimer init and disconnects any
 * previous session. It then configures NIMLogicManager with the caller's callback and with itself,
 * and runs connectNIM on a new thread named nim-connect. disconnect interrupts that thread, tears
 * down all connections and reports STATUS_DISCONNECTED to the current callback. init and
 * disconnect share one lock, so they never interleave, while pulish queues messages without it.
 */
package cn.lorrolor.network.imInf;

import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.GlobalTimer;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.netcore.NIMLogicManager;

/**
 * IM 客户端入口: 初始化并连接 (NIMLogicManager), 断开, 发送消息
 */
public class NIMClient implements NClientCallback {
    private static NIMClient nimClient;
    /**
     * NIMLogicManager 已初始化 (断开前必须初始化过)
     */
    private volatile boolean managerInited;
    /**
     * 正在连接的线程 (等待握手结果), 断开或重新初始化时中断
     */
    private Thread connectThread;
    /**
     * init 给出的回调; 断开时在返回前告诉它已断开
     */
    private NIMCallback callback;

    private NIMClient() {
    }

    public static synchronized NIMClient getInstance() {
        if (nimClient == null) {
            nimClient = new NIMClient();
        }
        return nimClient;
    }

    /**
     * 初始化并连接 IM; 已有连接时先断开. 连接 (长连接最多等待十余秒) 在新线程里进行.
     *
     * @param config   连接配置
     * @param callback 登录状态, 消息, 发送结果的回调
     */
    public synchronized void init(NIMClientConfig config, NIMCallback callback) {
        // 保活, 发送检查, 轮询拉取都挂在全局定时器上
        GlobalTimer.getInstance().init();
        final NIMLogicManager manager = NIMLogicManager.getInstance();
        // 已有连接时先断开
        disconnect();
        this.callback = callback;
        manager.initManager(config, callback, this);
        // Set only after initManager, so disconnect never tears down a manager that was never
        // configured.
        managerInited = true;
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.connectNIM();
            }
        }, "nim-connect");
        connectThread.start();
    }

    /**
     * 断开 IM; 返回前回调 STATUS_DISCONNECTED, 上层不再把消息交给已关的连接
     */
    public synchronized void disconnect() {
        if (connectThread != null) {
            // 上一次连接不再等待握手结果, 免得超时后在新的连接上开始短连接
            connectThread.interrupt();
            connectThread = null;
        }
        if (managerInited) {
            NIMLogicManager.getInstance().disconnectAll();
            managerInited = false;
            callback.onLoginStatus(NIMLogicManager.STATUS_DISCONNECTED);
        }
    }

    /**
     * 发送消息 (加入发送队列)
     */
    public void pulish(NIMMessage message) {
        // Not synchronized: it can run while init or disconnect holds the lock.
        NIMLogicManager.getInstance().sendMessage(message);
    }

    @Override
    public void onLoginStatus(boolean result) {
        NLogger.t("IMCC-连接").i("IM 连接结果: %s", result);
    }
}
