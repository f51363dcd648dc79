/*
 * Wraps one Paho async client for one broker URL and passes every outcome to a NIMMqttConnection,
 * which can be swapped so a cached client serves a new connection. initMqttClient builds the
 * client, callback and options, then connects. mqttConnect builds the client first when there is
 * none, so either may be called first. subscribe, unsubscribe, publish and disconnect use the
 * client built there; if there is none, the exception is caught and reported as a failure. A lost
 * link outside an ordered disconnect, or three publish failures in a row, raises a long-connection
 * exception on its own thread.
 */
package cn.lorrolor.network.connect.mqtt;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * mqtt 客户端 (Eclipse Paho 异步客户端), 把连接, 订阅, 发布, 断开和收到的消息回报给 NIMMqttConnection.
 * 一个 broker 地址一个实例 (NIMMqttConnection 按地址缓存).
 */
public class NMqttClient {
    /**
     * 连续发布失败次数达到此值时通知上层长连接异常
     */
    private static final int MAX_PUBLISH_FAILED = 3;

    private String brokerUrl;
    private String clientId;
    /**
     * Volatile because Paho callback threads read it while setNIMMqttConnection may replace it
     * from elsewhere.
     */
    private volatile NIMMqttConnection nimMqttConnection;
    private MqttAsyncClient mqttClient;
    private MqttConnectOptions connectOptions;
    /**
     * Counts publish failures in a row. It is reset by a successful publish or connect, and after
     * each notification.
     */
    private int publishFailedCount;

    public NMqttClient(String brokerUrl, String clientId, NIMMqttConnection nimMqttConnection) {
        this.brokerUrl = brokerUrl;
        this.clientId = clientId;
        this.nimMqttConnection = nimMqttConnection;
    }

    /**
     * 重设回调对象 (缓存的客户端给新的连接使用)
     */
    public void setNIMMqttConnection(NIMMqttConnection nimMqttConnection) {
        // All later callbacks from this client, including ones already in flight, go to the new
        // connection.
        this.nimMqttConnection = nimMqttConnection;
    }

    /**
     * 创建客户端并开始连接
     */
    public void initMqttClient() {
        try {
            // Memory persistence keeps in-flight QoS state only in memory, never on disk.
            mqttClient = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
            mqttClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    NLogger.t("IMCC-连接-MQTT").e("mqtt 连接断开: %s", String.valueOf(cause));
                    // 正在主动断开 (断开指令 3 到 5) 时连接断开是预期的, 不是长连接异常
                    if (nimMqttConnection.currentConnectState >= NIMMqttConnection.ORDER_DISCONNECT) {
                        return;
                    }
                    // The status is marked down before the exception is raised, so the handler
                    // already sees the link as down.
                    nimMqttConnection.updataMqttStatus(false);
                    notifyLongConnectionException();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    nimMqttConnection.messageArrived(topic, message);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            connectOptions = new MqttConnectOptions();
            // Clean session with no automatic reconnect, so each reconnect goes through
            // mqttConnect. The connect timeout is 10 seconds and the keepalive is 60 seconds.
            connectOptions.setCleanSession(true);
            connectOptions.setConnectionTimeout(10);
            connectOptions.setKeepAliveInterval(60);
            connectOptions.setAutomaticReconnect(false);
        } catch (Exception e) {
            NLogger.t("IMCC-连接-MQTT").e("创建 mqtt 客户端失败: %s", e.toString());
            // Creation failed, so no connect is tried. A later mqttConnect finds no client and
            // tries to build it again.
            nimMqttConnection.mqttConnectFailed(e);
            return;
        }
        mqttConnect();
    }

    /**
     * 连接 broker; 已连接或正在连接时不重复连接
     */
    public void mqttConnect() {
        // No loop here: initMqttClient calls back into mqttConnect only after the client exists.
        if (mqttClient == null) {
            initMqttClient();
            return;
        }
        // An already connected client returns quietly, with no success callback.
        if (mqttClient.isConnected()) {
            return;
        }
        try {
            NLogger.t("IMCC-连接-MQTT").i("mqtt 连接 %s", brokerUrl);
            mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    NLogger.t("IMCC-连接-MQTT").i("mqtt 连接成功");
                    // A fresh connection starts the failure count at zero, so failures from before
                    // it cannot trigger an exception.
                    publishFailedCount = 0;
                    // The status is set before the success callback, which may rely on it.
                    nimMqttConnection.updataMqttStatus(true);
                    nimMqttConnection.mqttConnectSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    NLogger.t("IMCC-连接-MQTT").e("mqtt 连接失败: %s", String.valueOf(exception));
                    nimMqttConnection.updataMqttStatus(false);
                    nimMqttConnection.mqttConnectFailed(exception);
                }
            });
        } catch (Exception e) {
            NLogger.t("IMCC-连接-MQTT").e("mqtt 连接异常: %s", e.toString());
            nimMqttConnection.mqttConnectFailed(e);
        }
    }

    public void subscribe(String[] topics) {
        try {
            // Every topic gets QoS 1. The qos array matches topics index by index, so the two
            // lengths must be equal.
            int[] qos = new int[topics.length];
            for (int i = 0; i < qos.length; i++) {
                qos[i] = 1;
            }
            mqttClient.subscribe(topics, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    nimMqttConnection.mqttSubscribeSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    nimMqttConnection.mqttSubscribeFailed(exception);
                }
            });
        } catch (Exception e) {
            nimMqttConnection.mqttSubscribeFailed(e);
        }
    }

    public void unsubscribe(String[] topics) {
        try {
            mqttClient.unsubscribe(topics, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    nimMqttConnection.mqttUnsubscribeSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    nimMqttConnection.mqttUnsubscribeFailed();
                }
            });
        } catch (Exception e) {
            nimMqttConnection.mqttUnsubscribeFailed();
        }
    }

    /**
     * 发布消息; 结果回调 callback. 连续三次失败通知上层长连接异常.
     */
    public void publish(String topic, int qos, byte[] payload, final NSendMessageCallback callback) {
        try {
            // The message is never retained, and qos is passed to Paho unchanged.
            mqttClient.publish(topic, payload, qos, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    publishFailedCount = 0;
                    callback.onSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    onPublishFailed(callback, exception);
                }
            });
        } catch (Exception e) {
            onPublishFailed(callback, e);
        }
    }

    /**
     * Failures must come in a row. Fail, fail, success resets the count to 0. Three failures in a
     * row notify once and reset to 0, so the sixth failure in a row notifies again.
     */
    private void onPublishFailed(NSendMessageCallback callback, Throwable exception) {
        NLogger.t("IMCC-连接-MQTT").e("mqtt 发布失败: %s", String.valueOf(exception));
        callback.onFailed();
        publishFailedCount++;
        if (publishFailedCount >= MAX_PUBLISH_FAILED) {
            publishFailedCount = 0;
            notifyLongConnectionException();
        }
    }

    /**
     * 长连接异常: 上层断开长连接并同步地开始短连接, 所以不占用 paho 的线程
     */
    private void notifyLongConnectionException() {
        // The connection is captured now, so a later setNIMMqttConnection cannot redirect this
        // notification.
        final NIMMqttConnection connection = nimMqttConnection;
        // Each notification starts a new thread named mqtt-exception.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connection.longConnectionException();
            }
        }, "mqtt-exception").start();
    }

    public void disconnect() {
        try {
            // The outcome arrives through the two disconnect callbacks. A thrown exception also
            // counts as a failed disconnect.
            mqttClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    nimMqttConnection.mqttDisConnectSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    nimMqttConnection.mqttDisConnectFailed();
                }
            });
        } catch (Exception e) {
            nimMqttConnection.mqttDisConnectFailed();
        }
    }
}
