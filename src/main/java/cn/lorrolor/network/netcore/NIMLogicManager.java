/*
 * Keeps a single manager instance that logs in to an IM service over an MQTT long connection, an
 * HTTP short connection, or both, and routes messages through them. initManager must run before
 * connectNIM, because it builds the connections, the sender and the receiver that every other
 * method uses without null checks. connectNIM tries the connection the config prefers and falls
 * back to HTTP after retries. Login success schedules keepalive, send-status and long-connection
 * recovery tasks on GlobalTimer. Those tasks share the status flags with the caller's thread, and
 * disconnectAll sets isDisconnect so that any task still scheduled removes itself on its next run.
 */
package cn.lorrolor.network.netcore;

import android.text.TextUtils;

import cn.lorrolor.network.connect.http.IMHttpConnection;
import cn.lorrolor.network.connect.mqtt.NIMMqttConnection;
import cn.lorrolor.network.imInf.NClientCallback;
import cn.lorrolor.network.imInf.NIMCallback;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.GlobalTimer;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.MessageCreater;
import cn.lorrolor.network.message.NIMMessage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NIMLogicManager {

    /**
     * 当前连接 sessionid
     */
    public String sessionId;
    /**
     * kalive 保持时间
     */
    public long kalive_timeout = 90 * 1000;
    /**
     * 消息提供者
     */
    public MessageCreater creater;

    /**
     * http连接成功标识
     */
    public boolean httpConnectSuccess;
    /**
     * mqtt连接成功标识
     */
    public boolean mqttConnectionSuccess;
    /**
     * 线程锁
     */
    private byte[] lock = new byte[0];

    /**
     * 本地消息最新版本号
     */
    public static long localMaxVersion = 0;
    /**
     * 最后一次接收到消息的时间
     */
    public static volatile long lastMsgTime = 0;
    /**
     * 检测时间间隔
     */
    public static volatile long nextCheckInterval = 0;
    /**
     * 连接管理类
     */
    private static NIMLogicManager manager;
    /**
     * 正在发送的消息
     */
    private Map<String, NIMMessage> sendingMsgMap = new ConcurrentHashMap<>();
    /**
     * 当前登陆异常次数
     */
    private int shortConnectionCount = 0;
    /**
     * 是否处在连接状态
     */
    private boolean isConnecting;
    /**
     * 是否已主动断开连接
     */
    private boolean isDisconnect;
    /**
     * 长连接异常次数
     */
    private int longConnectCount;
    /**
     * IM服务配置
     */
    private NIMClientConfig config;
    /**
     * 短连接 任务
     */
    private IMHttpConnection httpConnection;
    /**
     * 长连接任务
     */
    private NIMMqttConnection mqttConnection;
    /**
     * 接收任务
     */
    private NReceiver nReceiver;
    /**
     * 发送任务
     */
    private NSender nSender;
    /**
     * 消息轮询拉取服务
     */
    private static PullMsgRunnable pullMsgRun;
    /**
     * 连接保活服务
     */
    private ConnectKaliveRun kaliveRun;
    /**
     * 用户回调
     */
    private NIMCallback nimCallback;
    /**
     * 客户回调
     */
    NClientCallback clientCallback;
    /**
     * 检查消息状态任务
     */
    private CheckSendMsgStatusRunnable checkSendMsgStatusRunnable;
    /**
     * 尝试重连长连接
     */
    private TryLongConnectionRun tryLongConnectionRun;
    /**
     * 超长消息发送次数
     */
    private int longTimeSendCount = 0;
    /**
     * 长连接等待时长
     */
    private long longConnectionWaitTime;
    /**
     * 重连间隔
     */
    private int ConnectionInterval = 3000;

    /**
     * 当前连接状态
     */
    private int currentStatus;
    /**
     * mqtt连接状态
     */
    private boolean mqttStatus;

    /**
     * 当前状态： 登陆成功
     */
    public static final int STATUS_LOGIN_SUCCESS = 10;
    /**
     * 登陆失败，需要调用connect 方法重新登陆
     */
    public static final int STATUS_LOGIN_FAILED = 11;
    /**
     * 已主动断开连接
     */
    public static final int STATUS_DISCONNECTED = 20;

    /**
     * 获取IMlogicmanager管理类的实例
     *
     * @return NIMLogicManager的实例化对象
     */
    public static NIMLogicManager getInstance() {
        // The instance is created on the first call and returned on every later one; the private
        // constructor leaves this as the only way to get it.
        if (manager == null) {
            manager = new NIMLogicManager();
        }
        return manager;
    }

    private NIMLogicManager() {
    }

    /**
     * 初始化配置信息
     *
     * @param config      云客服配置
     * @param nimCallback 用户回调
     */
    public void initManager(NIMClientConfig config, NIMCallback nimCallback, NClientCallback clientCallback) {
        this.config = config;
        this.nimCallback = nimCallback;
        this.clientCallback = clientCallback;
        // A random UUID has 36 characters including 4 dashes, so the id is "android", then 32 hex
        // characters, then the config version.
        sessionId = "android" + UUID.randomUUID().toString().replace("-", "") + config.getVersion();
        // Status 0 is none of the three status constants, and longConnection's timeout check looks
        // for exactly this value.
        currentStatus = 0;
        NLogger.t("IMCC-连接").i("构造 NIMLogicManager, session = %s", sessionId);

        creater = null;
        httpConnection = null;
        mqttConnection = null;
        nSender = null;
        nReceiver = null;
        kaliveRun = null;
        creater = new MessageCreater();
        // The creater receives this manager and the config before the connections are built.
        creater.initCreater(this, config);
        httpConnection = new IMHttpConnection(config, this);
        mqttConnection = new NIMMqttConnection(config, this);
        nSender = new NSender("sender", this);
        nReceiver = new NReceiver("receiver", this);

        httpConnectSuccess = false;
        mqttConnectionSuccess = false;
        isConnecting = false;
        // The keepalive task is only created here; onConnectResult schedules it after a login
        // succeeds.
        kaliveRun = new ConnectKaliveRun();

        // Resetting both counters gives a fresh init the full retry budget of two attempts per
        // connection type.
        longConnectCount = 0;
        shortConnectionCount = 0;
        NLogger.t("IMCC-连接").i("初始化NIMLogicManager  完毕");
    }

    /**
     * 长连接
     */
    private void longConnection() {
        // The whole attempt holds the lock. Both lock.wait calls below release the monitor while
        // waiting, which lets shortConnection, which also synchronizes on the lock, run from the
        // handshake callback.
        synchronized (lock) {
            // This is the timeout passed to lock.wait after the handshake has been started.
            longConnectionWaitTime = 10000;
            if (mqttConnection != null) {
                try {
                    NLogger.t("IMCC-连接-长").i("长连接开始...");
                    mqttConnection.start();
                    mqttConnection.longHandshakeConnection(new NConnectionCallback() {
                        @Override
                        public void onSuccessed() {
                            NLogger.t("IMCC-连接-长").i("长连接连接成功...");
                            longConnectCount = 0;
                            // Connection type 0 marks the MQTT side as connected in
                            // onConnectResult.
                            onConnectResult(true, 0);
                        }

                        @Override
                        public void onFailed() {
                            NLogger.t("IMCC-连接-长").e("长连接连接失败...");
                            longConnectCount++;
                            mqttConnectionSuccess = false;
                            disConnectLongConnection();
                            try {
                                // The handshake calls back on an mqtt thread, which does not
                                // hold the lock, so the pause before the retry is a sleep.
                                Thread.sleep(ConnectionInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The count is 1 after the first failure, so the handshake is retried
                            // once; it is 2 after the second, so the short connection takes over.
                            // A success resets it to 0.
                            if (longConnectCount < 2) {
                                NLogger.t("IMCC-连接-长").i("长连接连接 重试 ...");
                                longConnection();
                            } else {
                                NLogger.t("IMCC-连接-长").e("长连接连接 重试失败  开始短连接 ...");
                                shortConnection();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception from starting or handshaking goes straight to the short
                    // connection, without a retry.
                    shortConnection();
                }
            }
            try {
                lock.wait(longConnectionWaitTime);
                // Status 0 means no result, failure or disconnect has been recorded since
                // connectNIM. Only then is the silent long attempt torn down, and after another 2
                // s wait the short connection is tried.
                if (!mqttConnectionSuccess && currentStatus == 0 && !httpConnectSuccess) {
                    NLogger.t("IMCC-连接-长").i("长连接 10s 无响应... 2s后开启短连接");
                    disConnectLongConnection();
                    lock.wait(2000);
                    shortConnection();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 短连接
     */
    private void shortConnection() {
        synchronized (lock) {
            // Nothing happens once MQTT has succeeded, so a late fallback cannot replace a working
            // long connection.
            if (httpConnection != null && !mqttConnectionSuccess) {
                NLogger.t("IMCC-连接-短").i("短连接开始...");
                int connecttionResult = httpConnection.shortConnectIM();
                // Only a result of 2 counts as success; every other value takes the failure path.
                if (connecttionResult == 2) {
                    shortConnectionCount = 0;
                    onConnectResult(true, 1);
                    // When the config prefers the long connection, an HTTP login still schedules
                    // an attempt to restore MQTT.
                    if (config.getConnectionType() == 0) {
                        tryConnectLongConnection(6);
                    }
                    NLogger.t("IMCC-连接-短").i("短连接 连接成功...");
                } else {
                    // This works like the long retry: the first failure retries after a 3 s wait,
                    // and the second resets the count and reports login failure, which also clears
                    // isConnecting.
                    shortConnectionCount++;
                    try {
                        lock.wait(ConnectionInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (shortConnectionCount < 2) {
                        NLogger.t("IMCC-连接-短").i("短连接 连接失败... 开始重试 count = %s ", shortConnectionCount);
                        shortConnection();
                    } else {
                        shortConnectionCount = 0;
                        onConnectResult(false, -1);
                    }
                }
            }
        }
    }

    /**
     * 尝试连接长连接
     *
     * @param tryCount 尝试次数
     */
    private void tryConnectLongConnection(int tryCount) {
        // Only one recovery task is pending at a time; a call made while one is scheduled does
        // nothing. The task first runs 10 s after it is added.
        if (tryLongConnectionRun == null) {
            tryLongConnectionRun = new TryLongConnectionRun();
            GlobalTimer.getInstance().addRunable(tryLongConnectionRun, 10000);
        }
    }

    /**
     * 连接结果
     *
     * @param result         是否成功
     * @param connectionType 连接类型
     */
    private void onConnectResult(boolean result, int connectionType) {
        // The client callback gets the plain boolean before any internal flags change.
        if (clientCallback != null) {
            clientCallback.onLoginStatus(result);
        }
        NLogger.t("IMCC-连接").i("IM连接结果：%s; 连接类型：%s", result, connectionType);

        if (result) {
            // Type 0 is MQTT and type 1 is HTTP; -1 is passed only with a failed result.
            if (connectionType == 0) {
                mqttConnectionSuccess = true;
            } else if (1 == connectionType) {
                httpConnectSuccess = true;
            }
            // The sender and receiver are started on every successful login, including a later
            // MQTT recovery after an HTTP login.
            nSender.start();
            nReceiver.start();
            // kaliveRun is nulled by stopKalive, so it is re-created here when a later success
            // follows a long-connection teardown.
            if (kaliveRun == null) {
                kaliveRun = new ConnectKaliveRun();
            }
            // With the default 90 s timeout, the keepalive is scheduled with an 80 s interval,
            // leaving 10 s of margin.
            GlobalTimer.getInstance().addRunable(kaliveRun, kalive_timeout - 10 * 1000);
            currentStatus = STATUS_LOGIN_SUCCESS;
            // nimCallback is called without a null check, so initManager must have received a
            // non-null one.
            nimCallback.onLoginStatus(STATUS_LOGIN_SUCCESS);
        } else {
            mqttConnectionSuccess = false;
            httpConnectSuccess = false;
            currentStatus = STATUS_LOGIN_FAILED;
            nimCallback.onLoginStatus(STATUS_LOGIN_FAILED);
        }
        // Both outcomes clear isConnecting, which is the only thing that lets connectNIM start a
        // new attempt.
        isConnecting = false;
    }

    /**
     * 用户触发 连接 请求
     */
    public void connectNIM() {
        // Calls made while an attempt is still in progress are ignored.
        if (!isConnecting) {
            isDisconnect = false;
            isConnecting = true;
            currentStatus = 0;
            NLogger.t("IMCC-连接").i("连接开始 连接优先级: %d", config.getConnectionType());
            // Type 0 starts with MQTT and may fall back to HTTP; any other type uses HTTP only.
            if (config.getConnectionType() == 0) {
                longConnection();
            } else {
                shortConnection();
            }
        }
    }

    /**
     * 用户触发 断开 请求
     */
    public void disconnectAll() {
        // The flag is set first so that timer tasks already queued see it and remove themselves.
        isDisconnect = true;
        currentStatus = STATUS_DISCONNECTED;
        mqttConnectionSuccess = false;
        httpConnectSuccess = false;
        // Unlike disConnectLongConnection, this also drops the send-status and recovery tasks.
        stopPullMsgTask();
        stopKalive();
        if (checkSendMsgStatusRunnable != null) {
            GlobalTimer.getInstance().removeRunable(checkSendMsgStatusRunnable);
            checkSendMsgStatusRunnable = null;
        }
        if (tryLongConnectionRun != null) {
            GlobalTimer.getInstance().removeRunable(tryLongConnectionRun);
            tryLongConnectionRun = null;
        }
        nSender.stop();
        nReceiver.stop();
        mqttConnection.initiativeDisconnect();
        NLogger.t("IMCC-连接-断开").e("用户断开连接成功... ");
    }

    /**
     * 断开长连接
     */
    private void disConnectLongConnection() {
        // Only the MQTT side is torn down here; httpConnectSuccess is left as it is so an HTTP
        // session can continue.
        mqttConnectionSuccess = false;
        stopPullMsgTask();
        stopKalive();
        nSender.stop();
        nReceiver.stop();
        mqttConnection.initiativeDisconnect();
        // The state value is set before stop is called.
        mqttConnection.currentConnectState = 3;
        mqttConnection.stop();
        NLogger.t("IMCC-连接-断开").e("用户断开长连接成功... ");
    }

    /**
     * 停止 kalive 服务
     */
    public void stopKalive() {
        // A second call does nothing, because the field is nulled on the first call.
        if (kaliveRun != null) {
            GlobalTimer.getInstance().removeRunable(kaliveRun);
            kaliveRun = null;
            NLogger.t("IMCC-连接-kalive").e("用户停止kalive... ");
        }
    }

    /**
     * 保活发送
     */
    private void sendKalive() {
        // MQTT takes priority for keepalive; if neither connection has succeeded, nothing is sent.
        if (mqttConnectionSuccess) {
            NLogger.t("IMCC-连接-kalive").i("长连接 发送kalive ... ");
            mqttConnection.sendKalive();
        } else if (httpConnectSuccess) {
            httpConnection.sendKeepLive();
            NLogger.t("IMCC-连接-kalive").i("短连接 发送kalive ... ");
        }
    }

    /**
     * 发送消息
     *
     * @param message 消息
     */
    public void sendMessage(NIMMessage message) {
        NLogger.t("IMCC-连接-消息").i("发送消息, 加入缓存池, 消息内容: %s ", message.toString());
        // This only queues the message with the sender; sendMsg below does the actual transport.
        nSender.sendMessage(message);
    }

    /**
     * 发送消息
     *
     * @param message 消息
     */
    protected void sendMsg(NIMMessage message) {
        if (message != null) {
            // The expire field holds the send time, and CheckSendMsgStatusRunnable measures each
            // message's age from it.
            message.setExpire(System.currentTimeMillis());
            if (config.getConnectionType() == 0) {
                if (mqttConnectionSuccess) {
                    NLogger.t("IMCC-连接-消息").i("......长连接发送消息......");
                    mqttConnection.publish(message);
                } else {
                    NLogger.t("IMCC-连接-消息").i("......短连接发送消息......");
                    httpConnection.sendMessage(message.getType(), message);
                }
            } else {
                httpConnection.sendMessage(message.getType(), message);
            }
            // A message is recorded only after dispatch. A later message with the same id replaces
            // the earlier entry, and the entry leaves the map on a receipt or after the 30 s
            // timeout.
            sendingMsgMap.put(message.getMessageid(), message);
            checkSendMsgStatusTask();
            if (config.getConnectionType() == 0) {
                // If the login was made over HTTP while MQTT is preferred, every send schedules
                // another recovery attempt, unless one is already pending.
                if (!mqttConnectionSuccess && currentStatus == STATUS_LOGIN_SUCCESS) {
                    NLogger.t("IMCC-连接-消息").i("发送消息, 此时长连接不可用, 重试恢复长连接");
                    tryConnectLongConnection(1);
                }
            }
        }
    }

    /**
     * 发送消息结果
     *
     * @param messageID 消息id
     */
    public void sendMessageResult(String messageID) {
        // Empty ids are ignored. Ids no longer in the map, because they were already acknowledged
        // or timed out, are ignored too, so each recorded send reports success at most once.
        if (!TextUtils.isEmpty(messageID)) {
            if (sendingMsgMap.containsKey(messageID)) {
                NLogger.t("IMCC-连接-消息").i("发送消息结果: true ,  messageID: %s", messageID);
                sendingMsgMap.remove(messageID);
                nimCallback.onMessageSendStatus(messageID, true);
            }
        }
    }

    /**
     * 添加检查消息状态任务
     */
    private void checkSendMsgStatusTask() {
        if (checkSendMsgStatusRunnable == null) {
            checkSendMsgStatusRunnable = new CheckSendMsgStatusRunnable();
        }
        // The same runnable instance is re-added with a 3 s delay on every send.
        GlobalTimer.getInstance().addRunable(checkSendMsgStatusRunnable, 3000);
    }

    /**
     * 接收消息
     */
    public void receiveMessage(NIMMessage message) {
        NLogger.t("IMCC-连接-消息-接收").i("接收消息, 加入缓存池, 消息内容: %s ", message.toString());
        nReceiver.receiveMessage(message);
    }

    /**
     * 接收逻辑
     *
     * @param message 消息内容
     */
    public void receive(NIMMessage message) {
        // Every incoming message, whatever its type, resets the quiet-time clock used by
        // PullMsgRunnable.
        lastMsgTime = System.currentTimeMillis();
        NLogger.t("IMCC-连接-消息-接收").i("消息内容: %s", message.toString());
        // Type 5 is treated as a send receipt whose target id names the sent message. Type 6 goes
        // to the user callback. Any other type only passes through the version check.
        if (message.getType() == 5) {
            sendMessageResult(message.getTargetid());
        } else if (message.getType() == 6) {
            nimCallback.onMessageArrived(message);
        }
        checkMessageVession(message);
    }

    /**
     * 消息版本号检查 记录版本号，检查是否需要拉取消息
     */
    private void checkMessageVession(NIMMessage message) {
        // Version 0 means no baseline yet. For example, with a local version of 10, an incoming 11
        // advances it to 11. An incoming 13 leaves it at 10 and triggers a pull starting from 11.
        // An incoming 10 or lower changes nothing.
        if (localMaxVersion == 0) {
            localMaxVersion = message.getVersionid();
        } else {
            if (localMaxVersion + 1 < message.getVersionid()) {
                //需要主动拉取
                NLogger.t("IMCC-连接-拉取消息").i("接收消息 开始按版本拉取消息,版本号: %s", localMaxVersion);
                pullMessage(localMaxVersion);
            } else if (localMaxVersion + 1 == message.getVersionid()) {
                //版本号替换
                localMaxVersion = message.getVersionid();
            }
        }
        NLogger.t("IMCC-连接-拉取消息").i("接收消息 当前版本号 : %s", localMaxVersion);
    }

    /**
     * 拉取消息
     *
     * @param version 消息版本号
     */
    public synchronized void pullMessage(long version) {
        NLogger.t("IMCC-连接-拉取消息").i("执行拉取消息操作, 传入版本号 : %s", version);
        // The server is asked for messages starting after the given version, so passing 10
        // requests 11 onward.
        httpConnection.pullMessage(version + 1);
    }

    /**
     * 长连接发送失败
     *
     * @param message 发送内容
     */
    public void onLongConnectionSendMsgFailed(NIMMessage message) {
        NLogger.t("IMCC-连接-消息").e("长连接发送消息失败, 尝试短连接发送  消息内容: %s", message.toString());
        httpConnection.sendMessage(message.getType(), message);
    }

    /**
     * 开启拉取消息服务
     *
     * @param interval 间隔时间
     */
    public void startPullMessageTask(long interval) {
        // An interval of 0 is ignored, and a running task is not replaced, so the first interval
        // given stays in use until stopPullMsgTask clears it.
        if (pullMsgRun == null && interval != 0) {
            NLogger.t("IMCC-连接-拉取消息").i("启动拉取消息线程");
            nextCheckInterval = interval;
            pullMsgRun = new PullMsgRunnable();
            // The task's first run comes 2 s after it is added.
            GlobalTimer.getInstance().addRunable(pullMsgRun, 2 * 1000);
        }
    }

    /**
     * 停止 拉取服务
     */
    public void stopPullMsgTask() {
        if (pullMsgRun != null) {
            GlobalTimer.getInstance().removeRunable(pullMsgRun);
            pullMsgRun = null;
            NLogger.t("IMCC-连接-拉取消息").e("停止轮询拉取消息...");
        }

    }

    /**
     * 长连接异常
     */
    public void longConnectionException() {
        disConnectLongConnection();
        // Reconnecting over HTTP is skipped when the short connection is already up.
        if (!httpConnectSuccess) {
            NLogger.t("IMCC-连接-消息").e("连续三次发送消息失败, 启动重连");
            shortConnection();
        }
    }

    /**
     * 更新mqtt连接状态
     *
     * @param isConnected 是否连接
     */
    public void updataMqttStatus(boolean isConnected) {
        NLogger.t("IMCC-连接-MQTT").e("MQTT 当前状态 : " + isConnected + "  httpConnectSuccess: " + httpConnectSuccess);
        mqttStatus = isConnected;
        // The success flag is cleared for both values of isConnected, so after this call
        // sendKalive and sendMsg no longer use MQTT. Failure is reported only when there is no
        // HTTP session to fall back on.
        mqttConnectionSuccess = false;
        if (!isConnected && !httpConnectSuccess) {
            nimCallback.onLoginStatus(STATUS_LOGIN_FAILED);
        }
    }

    /**
     * 短连接异常
     */
    public void setShortConnectionException() {
        httpConnectSuccess = false;
    }

    /**
     * 拉取消息线程
     */
    private class PullMsgRunnable implements Runnable {
        @Override
        public void run() {
            // After a user disconnect, the task removes itself instead of pulling.
            if (isDisconnect) {
                if (pullMsgRun != null) {
                    GlobalTimer.getInstance().removeRunable(this);
                    pullMsgRun = null;
                }
            } else {
                long current = System.currentTimeMillis();
                // Nothing is pulled until some message has been received. For example, with a 30
                // 000 ms interval and the last message 31 s ago, it pulls from localMaxVersion,
                // and resetting lastMsgTime starts a new quiet period.
                if (lastMsgTime != 0 && nextCheckInterval != 0) {
                    if (current - lastMsgTime > nextCheckInterval) {
                        NLogger.t("IMCC-连接-拉取消息").i("轮序拉取消息  版本号: " +
                                localMaxVersion + "  时间间隔: " + nextCheckInterval + "   时间差: " + (current - lastMsgTime));
                        lastMsgTime = System.currentTimeMillis();
                        pullMessage(localMaxVersion);
                    }
                }
            }
        }
    }

    /**
     * 检查消息状态线程
     */
    private class CheckSendMsgStatusRunnable implements Runnable {
        @Override
        public void run() {
            // On disconnect, pending sends are dropped without any failure callback.
            if (isDisconnect) {
                if (checkSendMsgStatusRunnable != null) {
                    GlobalTimer.getInstance().removeRunable(this);
                    checkSendMsgStatusRunnable = null;
                }
                sendingMsgMap.clear();
            } else {
                // An empty map unschedules the task; the next sendMsg schedules it again.
                if (sendingMsgMap.size() == 0) {
                    GlobalTimer.getInstance().removeRunable(checkSendMsgStatusRunnable);
                    checkSendMsgStatusRunnable = null;
                } else {
                    // ConcurrentHashMap allows removing entries while iterating over them.
                    for (Map.Entry<String, NIMMessage> entry : sendingMsgMap.entrySet()) {
                        long msgTime = entry.getValue().getExpire();
                        long now = System.currentTimeMillis();
                        // Ages from 5 to 10 s and from 10 to 20 s are resent over HTTP, and only
                        // the second range is counted. Above 30 s the message is reported failed
                        // and removed. Ages of exactly 10 000 ms, or between 20 and 30 s, fall
                        // into none of the branches.
                        if (now - msgTime < 10000 && now - msgTime > 5 * 1000) {
                            NLogger.t("IMCC-连接-消息检查").i("发送消息, 十秒无响应, 短连接发送");
                            httpConnection.sendMessage(entry.getValue().getType(), entry.getValue());
                        } else if (now - msgTime > 10000 && now - msgTime < 20 * 1000) {
                            NLogger.t("IMCC-连接-消息检查").i("发送消息, 二十秒无响应, 短连接发送");
                            httpConnection.sendMessage(entry.getValue().getType(), entry.getValue());
                            longTimeSendCount++;
                        } else if (now - msgTime > 30 * 1000) {
                            nimCallback.onMessageSendStatus(entry.getKey(), false);
                            NLogger.t("IMCC-连接-消息检查").i("发送消息结果: false ,  messageID: %s", entry.getKey());
                            sendingMsgMap.remove(entry.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * 保活线程
     */
    private class ConnectKaliveRun implements Runnable {
        @Override
        public void run() {
            // Once disconnected, the task unschedules itself instead of sending a keepalive.
            if (isDisconnect) {
                if (kaliveRun != null) {
                    GlobalTimer.getInstance().removeRunable(this);
                    kaliveRun = null;
                }
            } else {
                sendKalive();
            }
        }
    }

    /**
     * 尝试重新连接长连接
     */
    private class TryLongConnectionRun implements Runnable {
        @Override
        public void run() {
            if (isDisconnect) {
                if (tryLongConnectionRun != null) {
                    GlobalTimer.getInstance().removeRunable(this);
                    tryLongConnectionRun = null;
                }
            } else {
                NLogger.t("IMCC-连接-恢复").i("正在尝试恢复长连接.....进行中");
                try {
                    // A failure to start is ignored, and the handshake is attempted anyway.
                    mqttConnection.start();
                } catch (Exception e) {
                    // 线程没成功不处理
                }
                mqttConnection.longHandshakeConnection(new NConnectionCallback() {
                    @Override
                    public void onSuccessed() {
                        // This restarts the sender, receiver and keepalive, and reports login
                        // success to both callbacks again.
                        onConnectResult(true, 0);
                        mqttConnectionSuccess = true;
                        NLogger.t("IMCC-连接-恢复").i("恢复长连接成功!!!");
                        GlobalTimer.getInstance().removeRunable(tryLongConnectionRun);
                        tryLongConnectionRun = null;
                    }

                    @Override
                    public void onFailed() {
                        mqttConnectionSuccess = false;
                        NLogger.t("IMCC-连接-恢复").i("恢复长连接失败!!!");
                        // The task is unscheduled after a single attempt, whatever the outcome; a
                        // later sendMsg or short login can schedule a new one.
                        GlobalTimer.getInstance().removeRunable(tryLongConnectionRun);
                        tryLongConnectionRun = null;
                    }
                });
            }
        }
    }
}
