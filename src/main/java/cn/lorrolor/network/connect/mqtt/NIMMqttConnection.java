/*
 * Runs one MQTT long connection as a state machine on its own worker thread, which takes byte
 * commands from a blocking queue one at a time. Connecting goes ORDER_CONNECT, then
 * ORDER_CONNECT_SUBSCRIBE, then ORDER_CONNECT_PUBLISH, which sends the handshake. Each later step
 * is queued by a public callback such as mqttConnectSuccessed or mqttSubscribeSuccessed, on an
 * NMqttClient that is handed this instance. Disconnecting publishes a disconnect message; the
 * server's result reply queues unsubscribe, and either unsubscribe callback queues the final
 * disconnect. MQTT clients are cached per broker URL in a static map shared by every instance, and
 * messageArrived turns server replies into handshake results, offline-message pulls and delivered
 * messages.
 */
package cn.lorrolor.network.connect.mqtt;

import android.text.TextUtils;

import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf;
import cn.lorrolor.network.netcore.NConnectionCallback;
import cn.lorrolor.network.netcore.NIMLogicManager;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * mqtt 长连接控制类
 */

public class NIMMqttConnection implements Runnable {
    /**
     * Held by run for the whole life of its loop, so only one thread at a time can execute this
     * instance's commands.
     */
    private final Object runLock = new Object();
    //处理指令消息队列
    private LinkedBlockingQueue<Byte> orderQueue;
    private String tcpUrl;
    private String clientId;
    private NMqttClient nMqttClient;
    //订阅握手主题
    private String handshakeTopic;
    //发送消息主题
    private String publishMessageTopic;
    //消息接受主题
    private String receiveMessageTopic;
    //默认基本主题
    public String mqttBaseTopic;
    /**
     * Written in messageArrived only for payloads on receiveMessageTopic; volatile so reads on
     * other threads see the latest value.
     */
    public volatile long last_Message_Arrive_Time;
    /**
     * 1000 * 90 = 90,000 ms.
     */
    public final int kaliveTimeOut = 1000 * 90;
    //长连接状态
    public byte currentConnectState;
    private NIMLogicManager imManager;
    private NConnectionCallback nCallback;
    public Thread mqttThread;
    public boolean mqttThreadAliave = false;

    /*
     *  指令消息对应本类的配置操作，例如指令0 - ORDER_CONNECT ，代表执行连接MQTT的方法
     */
    private static final byte ORDER_CONNECT = 0;
    /**
     * These command values are also what run stores in currentConnectState, so the state reads as
     * the last command taken.
     */
    private static final byte ORDER_CONNECT_SUBSCRIBE = 1;          //定义订阅成功的指令值---连接成功之后订阅主题
    private static final byte ORDER_CONNECT_PUBLISH = 2;            //定义发布消息的指令值 -- 订阅成功之后发布握手消息
    /**
     * Public so outside code can compare currentConnectState with it; the constructor also uses it
     * as the initial state.
     */
    public static final byte ORDER_DISCONNECT = 3;                  //定义断开连接的命令值 -- disconnect
    private static final byte ORDER_DISCONNECT_UNSUBSCRIBE = 4;     //定义通知断开,然后取消订阅 --- disconnect 之前取消订阅
    private static final byte ORDER_DISCONNECT_PUBLISH = 5;         //断开之前发布一个断开前消息

    //按 broker 地址缓存 mqtt 客户端
    private static Map<String, NMqttClient> nMqttClientMap = new HashMap<>();
    /**
     * Defaults to false, so until updataMqttStatus reports true, a cached client is reconnected in
     * createMqtt before reuse.
     */
    private boolean mqttStatus;

    /**
     * Topic names embed imManager.sessionId as it is at construction, so a new session needs a new
     * instance to get matching topics.
     */
    public NIMMqttConnection(NIMClientConfig clientConfig, NIMLogicManager imManager) {
        this.imManager = imManager;
        try {
            String tcpUrl = clientConfig.get_mqtt_brokerUrl();
            String clientId = clientConfig.get_mqtt_clientId();
            // An empty URL or clientId only prints a stack trace; construction carries on and
            // stores the empty values.
            if (TextUtils.isEmpty(tcpUrl) || TextUtils.isEmpty(clientId)) {
                try {
                    throw new Exception("params are null");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.tcpUrl = tcpUrl;
            this.clientId = clientId;
            // Server-bound topics start with "s/" and the receive topic with "c/"; mqttBaseTopic
            // is the receive topic without the session suffix.
            this.handshakeTopic = "s/im/" + clientConfig.get_appkey() + "/route/" + clientConfig.get_userId() + "/" + this.imManager.sessionId;
            this.publishMessageTopic = "s/im/" + clientConfig.get_appkey() + "/message/" + clientConfig.get_userId() + "/" + this.imManager.sessionId;
            this.receiveMessageTopic = "c/im/" + clientConfig.get_appkey() + "/message/" + clientConfig.get_userId() + "/" + this.imManager.sessionId;
            this.mqttBaseTopic = "c/im/" + clientConfig.get_appkey() + "/message/" + clientConfig.get_userId();
            currentConnectState = ORDER_DISCONNECT;
            NLogger.t("IMCC-连接-长").i("初始化, url: %s,  clientID: %s", tcpUrl, clientId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created outside the try, so the queue and thread exist even if reading the config
        // throws.
        this.orderQueue = new LinkedBlockingQueue<>();
        this.mqttThread = new Thread(NIMMqttConnection.this);
    }

    /**
     * Pending commands are dropped first. Thread.start throws if called again on the same thread;
     * that is swallowed, so a second start only clears the queue.
     */
    public void start() {
        this.orderQueue.clear();
        this.mqttThreadAliave = true;
        try {
            this.mqttThread.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        this.mqttThreadAliave = false;
    }

    /**
     * A new client is built, initialised and cached, with the next step left to the connect
     * callback. A cached client is rebound to this instance and reconnected only when mqttStatus
     * is false, then subscribe is queued directly.
     */
    private void createMqtt() {
        nMqttClient = nMqttClientMap.get(tcpUrl);
        if (null == nMqttClient) {
            NLogger.t("IMCC-连接-长").i("创建mqtt");
            nMqttClient = new NMqttClient(tcpUrl, this.clientId, this);
            nMqttClient.initMqttClient();
            //存入放入
            nMqttClientMap.put(tcpUrl, nMqttClient);
        } else {
            //重设回调 防止回调地址变化
            nMqttClient.setNIMMqttConnection(NIMMqttConnection.this);

            if (!mqttStatus) {
                nMqttClient.mqttConnect();
            }
            NLogger.t("IMCC-连接-长").i("mqtt 已存在");
            // Called on the worker thread itself; the queue is unbounded, so the put cannot block
            // here.
            receiveOrder(ORDER_CONNECT_SUBSCRIBE);
        }
    }

    @Override
    public void run() {
        synchronized (this.runLock) {
            // orderQueue is never set to null in this class, so the loop does not end; take blocks
            // while the queue is empty, and an interrupt is ignored before waiting again.
            while (this.orderQueue != null) {
                try {
                    //初始化队列里面进行一条条的取数据
                    byte order = this.orderQueue.take().byteValue();
                    //当前执行的指令
                    NLogger.t("IMCC-连接-长").i("长连接当前状态: %s", order);
                    // Set before the handler runs, so it names the command being executed, not
                    // whether it succeeded.
                    this.currentConnectState = order;
                    switch (order) {
                        case ORDER_CONNECT:
                            createMqtt();
                            break;

                        case ORDER_CONNECT_SUBSCRIBE:
                            nimSubscribe();
                            break;

                        case ORDER_CONNECT_PUBLISH:
                            nimConnectPublish();
                            break;

                        case ORDER_DISCONNECT:
                            nimDisconnect();
                            break;

                        case ORDER_DISCONNECT_UNSUBSCRIBE:
                            nimDisconnectUnsubscribe();
                            break;

                        case ORDER_DISCONNECT_PUBLISH:
                            nimDisconnectPublish();
                            break;
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * 接收命令
     */
    public void receiveOrder(byte order) {
        // A command already waiting is not queued twice: with the queue holding [1],
        // receiveOrder(1) changes nothing and receiveOrder(2) gives [1, 2]. A command already
        // taken by run can be queued again.
        if (null != this.orderQueue) {
            try {
                NLogger.t("IMCC-连接-长").i("待执行的消息池: " + orderQueue.size());
                if (!this.orderQueue.contains(Byte.valueOf(order))) {
                    this.orderQueue.put(Byte.valueOf(order));
                }
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * 根据数据连接地址, 建立长连接, 发送握手消息等
     */
    public void longHandshakeConnection(NConnectionCallback connCallback) {
        // Must be stored before connecting, because connect, subscribe and handshake failures all
        // call nCallback.onFailed.
        this.nCallback = connCallback;
        receiveOrder(ORDER_CONNECT);
    }

    /**
     * 连接成功后，订阅消息来源
     */
    private void nimSubscribe() {
        // Both topics are subscribed, but messageArrived only handles payloads on
        // receiveMessageTopic.
        String[] topic = {receiveMessageTopic, mqttBaseTopic};
        nMqttClient.subscribe(topic);
    }

    /**
     * 发握手消息
     */
    private void nimConnectPublish() {

        // Type 0 marks the handshake; its answer comes back in messageArrived as a type 8 reply
        // with result type 61.
        NIMMessage handMsg = new NIMMessage();
        handMsg.setType(0);
        //发送握手包
        NetWorkMessageProbuf.NetworkMessage nimHandProtobuf = imManager.creater.messageToProbuf(handMsg);
        NLogger.t("IMCC-连接-长-握手").i("长连接...握手消息: %s", nimHandProtobuf.toString());
        NLogger.t("IMCC-连接-长-握手").i("长连接...握手消息 topic: %s", this.handshakeTopic);
        try {
            // QoS 1 means at-least-once delivery. Success only logs, since the handshake outcome
            // is decided by the server's reply.
            nMqttClient.publish(this.handshakeTopic, 1, nimHandProtobuf.toByteArray(), new NSendMessageCallback() {
                @Override
                public void onSuccessed() {
                    NLogger.t("IMCC-连接-长-握手").i("长连接...握手消息: mqtt 发送成功");
                }

                @Override
                public void onFailed() {
                    nCallback.onFailed();
                }
            });
        } catch (Exception e) {
            // A synchronous exception, such as a missing client, is reported the same way as an
            // asynchronous send failure.
            nCallback.onFailed();
        }
    }


    /**
     * 发kalive
     */
    public void sendKalive() {
        // Type 1 is the keep-alive, and the current time in milliseconds gives each one its own
        // message id. Unlike publish(NIMMessage), this does not create a client first.
        final NIMMessage msg = new NIMMessage();
        msg.setType(1);
        msg.setMessageid(String.valueOf(System.currentTimeMillis()));
        NetWorkMessageProbuf.NetworkMessage nimKalive = imManager.creater.messageToProbuf(msg);
        try {
            nMqttClient.publish(this.publishMessageTopic, 1, nimKalive.toByteArray(), new NSendMessageCallback() {
                @Override
                public void onSuccessed() {
                }

                @Override
                public void onFailed() {
                    imManager.onLongConnectionSendMsgFailed(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 通过长连接发送消息
     */
    public void publish(final NIMMessage nimMessage) {
        // Goes through the private overload, which creates the client on demand.
        NetWorkMessageProbuf.NetworkMessage nimChatProtobuf = imManager.creater.messageToProbuf(nimMessage);
        publish(publishMessageTopic, 1, nimChatProtobuf.toByteArray(), new NSendMessageCallback() {
            @Override
            public void onSuccessed() {
                NLogger.t("IMCC-连接-消息").i("长连接...发送消息成功!");
            }

            @Override
            public void onFailed() {
                NLogger.t("IMCC-连接-消息").i("长连接...mqtt发送消息失败!");
                imManager.onLongConnectionSendMsgFailed(nimMessage);
            }
        });
    }

    /**
     * 发布主题，没有客户端时先创建
     */
    private void publish(String topicName, int qos, byte[] payload, NSendMessageCallback callback) {
        // On a cache hit createMqtt also queues a subscribe command as a side effect of this send.
        if (null == nMqttClient) {
            createMqtt();
        }
        nMqttClient.publish(topicName, qos, payload, callback);
    }

    /**
     * mqtt 出现异常 通知上层
     */
    public void longConnectionException() {
        imManager.longConnectionException();
    }

    /**
     * mqtt---订阅回调
     */
    public void mqttSubscribeSuccessed() {
        // Subscribing succeeded, so the handshake publish is the next step in the connect chain.
        receiveOrder(ORDER_CONNECT_PUBLISH);
    }

    /**
     * mqtt--订阅回调
     */
    public void mqttSubscribeFailed(Throwable exception) {
        // No retry is made here; the caller decides what to do after onFailed.
        nCallback.onFailed();
    }

    /**
     * mqtt---连接回调
     */
    public void mqttConnectSuccessed() {
        //当mqtt连接成功时，发送主题订阅的命令。
        receiveOrder(ORDER_CONNECT_SUBSCRIBE);
    }

    /**
     * mqtt---连接回调
     */
    public void mqttConnectFailed(Throwable exception) {
        nCallback.onFailed();
    }

    /**
     * mqtt---断开回调
     */
    public void mqttDisConnectSuccessed() {
    }

    /**
     * mqtt--断开回调
     */
    public void mqttDisConnectFailed() {
        nCallback.onFailed();
    }

    /**
     * 断开之前取消订阅
     */
    public void mqttUnsubscribeSuccessed() {
        // Success and failure both lead to disconnect, so a failed unsubscribe does not stop the
        // teardown.
        receiveOrder(ORDER_DISCONNECT);
    }

    /**
     * 断开之前取消订阅
     */
    public void mqttUnsubscribeFailed() {
        receiveOrder(ORDER_DISCONNECT);
    }

    /**
     * 主动断开
     */
    public void initiativeDisconnect() {
        // Starts teardown: publish a type 2 message, wait for the server's result 62, then
        // unsubscribe and disconnect.
        receiveOrder(ORDER_DISCONNECT_PUBLISH);
    }

    //断开之前发布一个断开前消息
    private void nimDisconnectPublish() {

        try {
            final NIMMessage disconnectMsg = new NIMMessage();
            disconnectMsg.setType(2);

            NetWorkMessageProbuf.NetworkMessage nimDisconnectProtobuf = imManager.creater.messageToProbuf(disconnectMsg);

            // Any exception, including one from a client never created, is only printed, and then
            // no server reply arrives to continue the teardown.
            nMqttClient.publish(this.publishMessageTopic, 1, nimDisconnectProtobuf.toByteArray(), new NSendMessageCallback() {
                @Override
                public void onSuccessed() {

                }

                @Override
                public void onFailed() {
                    imManager.onLongConnectionSendMsgFailed(disconnectMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 断开之前取消订阅
     */
    private void nimDisconnectUnsubscribe() {
        String[] topic = {receiveMessageTopic, mqttBaseTopic};
        nMqttClient.unsubscribe(topic);
    }

    /**
     * mqtt的断开连接操作，在取消订阅成功之后执行。
     */
    private void nimDisconnect() {
        // Clearing the whole map also drops clients cached for other broker URLs and other
        // instances.
        nMqttClient.disconnect();
        //删除所有mqtt client
        nMqttClientMap.clear();
    }

    /**
     * 处理mqtt消息回调
     */
    public void messageArrived(String topic, MqttMessage message) {
        // Payloads on mqttBaseTopic or any other topic are dropped here, even though mqttBaseTopic
        // is subscribed.
        if (TextUtils.isEmpty(topic) || !topic.equals(receiveMessageTopic)) {
            return;
        }
        //接收到消息, 更新消息状态
        last_Message_Arrive_Time = System.currentTimeMillis();

        try {
            final NetWorkMessageProbuf.NetworkMessage commonProtobuf = NetWorkMessageProbuf.NetworkMessage.parseFrom(message.getPayload());
            // Types 5 and 6 are both converted and passed to imManager.receiveMessage in the same
            // way; type 8 carries a result whose inner type names the request it answers.
            switch (commonProtobuf.getType()) {
                case 5:
                    NIMMessage handMsg = imManager.creater.probufToMessage(commonProtobuf);
                    imManager.receiveMessage(handMsg);
                    break;
                case 6:
                    NIMMessage controlMsg = imManager.creater.probufToMessage(commonProtobuf);
                    //开始处理控制消息
                    imManager.receiveMessage(controlMsg);
                    break;
                case 8:
                    switch (commonProtobuf.getResultMessage().getType()) {
                        case 61: {

                            if (commonProtobuf.getResultMessage().getResult()) {
                                nCallback.onSuccessed();
                                try {
                                    String handleResultContent = commonProtobuf.getResultMessage().getContent();
                                    NLogger.t("IMCC-连接-长-握手").i("长连接发送 握手消息成功, result: %s", handleResultContent);
                                    // With empty content the caller still gets onSuccessed, but no
                                    // offline pull is made and no pull task starts.
                                    if (!TextUtils.isEmpty(handleResultContent)) {
                                        JSONObject jsonObject = new JSONObject(handleResultContent);
                                        // Defaults to 6000 when the reply has no nextCheckInterval
                                        // field.
                                        long nextCheckInterval = jsonObject.optLong("nextCheckInterval", 6000L);
                                        NIMLogicManager.lastMsgTime = System.currentTimeMillis();
                                        long versionId = jsonObject.optLong("versionid");
                                        jsonObject.optLong("serverTime");
                                        //首次记录版本号，否则从本地最大版本号拉取离线消息
                                        if (0 == NIMLogicManager.localMaxVersion) {
                                            NIMLogicManager.localMaxVersion = versionId;
                                        } else {
                                            imManager.pullMessage(NIMLogicManager.localMaxVersion);
                                        }
                                        imManager.startPullMessageTask(nextCheckInterval);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {

                                nCallback.onFailed();
                                NLogger.t("IMCC-连接-长-握手").e("长连接发送 握手消息失败");
                                //如果握手不成功，将mqtt client中断。
                                //为下次重新连接 和新建mqtt 准备
                                receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);

                            }
                        }
                        break;
                        case 62: {
                            //断开能走到这里肯定就断开了
                            receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);
                            NLogger.t("IMCC-连接-长-断开").e("长连接回调 断开成功");
                        }
                        break;
                        case 63: {
                            NLogger.t("IMCC-连接-kalive").i("长连接发送 kalive成功");
                        }
                        break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新 mqtt 连接状态
     */
    public void updataMqttStatus(boolean mqttStatus) {
        // A false status empties the cache so the next createMqtt builds a new client instead of
        // reusing a broken one; the status is then passed on to imManager.
        this.mqttStatus = mqttStatus;
        //链接不成功时清空缓存 --
        if (!mqttStatus) {
            nMqttClientMap.clear();
        }
        imManager.updataMqttStatus(mqttStatus);
    }
}
