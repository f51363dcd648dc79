/*
 * Part of the stand-in chat server (see ChatServerStandIn): the IM side. It embeds an MQTT broker
 * (Moquette, loopback only) and, as a Paho client of that broker, speaks the SDK's protobuf frames
 * (NetWorkMessageProbuf.NetworkMessage) on the SDK's topics:
 *   s/im/{siteId}/route/{ntid}/{session}    in:  handshake (0)  -> out: result 61
 *   s/im/{siteId}/message/{ntid}/{session}  in:  keepalive (1)  -> out: result 63
 *                                                disconnect (2) -> out: result 62
 *                                                document (6)   -> out: receipt (5, targetid = its
 *                                                messageid), then whatever the chat answers
 *   c/im/{siteId}/message/{ntid}/{session}  out: the frames above and documents (6) carrying the
 *                                                notifications ({"m":…,"body":…})
 * Every document to a visitor gets the visitor's next version number (1, 2, …). It is published to
 * the visitor's live sessions, or kept until the next handshake when none is live; the SDK's
 * version check pulls what it missed over the IM HTTP short connection, which this class also
 * serves (handshake, keepalive, message, pull; see IMHttpConnection for the bodies); kept frames
 * also go back in the reply to an HTTP message or keepalive.
 * Not part of the SDK; used only by the stand-in.
 */
package cn.lorrolor.standin;

import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

final class StandInIm implements StandInChat.Outbox {

    /** A frame to a visitor, in its version order. */
    private static final class Frame {
        long version;
        String messageid;
        String contentString;
        /** published live, kept (not yet delivered), flushed after a handshake, or pulled over HTTP */
        String state;
    }

    /** What the stand-in knows of one visitor: sessions, frames sent, messageids received. */
    private static final class Visitor {
        final Set<String> mqttSessions = new LinkedHashSet<>();
        final List<Frame> frames = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        long version;
    }

    private static final String PUBLISHED = "published";
    private static final String KEPT = "kept";
    private static final String FLUSHED = "flushed";
    private static final String PULLED = "pulled";

    private final StandInChat chat;
    private final Map<String, Visitor> visitors = new LinkedHashMap<>();
    private Server broker;
    private MqttAsyncClient client;
    private String clientId;
    private String brokerUrl;
    /** Off: documents over MQTT get no receipt (the SDK then resends over HTTP, which answers). */
    private volatile boolean mqttReceipts = true;

    StandInIm(StandInChat chat) {
        this.chat = chat;
    }

    void start(String host, int port) throws IOException {
        quietBrokerLog();
        if (port == 0) {
            // the broker's own port lookup races its start-up: take a free loopback port first
            java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName(host));
            port = free.getLocalPort();
            free.close();
        }
        Properties props = new Properties();
        props.setProperty("host", host);
        props.setProperty("port", String.valueOf(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("netty.mqtt.message_size", String.valueOf(1024 * 1024));
        props.setProperty("netty.epoll", "false");
        // loopback only: no telemetry, metrics or error reports to outside addresses
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("use_metrics", "false");
        props.setProperty("use_bugsnag", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));
        brokerUrl = "tcp://" + host + ":" + port;
        try {
            clientId = "standin-im-" + UUID.randomUUID().toString().substring(0, 8);
            client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    onFrame(topic, message.getPayload());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setMaxInflight(1000);
            connect(options);
        } catch (MqttException e) {
            broker.stopServer();
            throw new IOException("stand-in IM client could not join its broker at " + brokerUrl, e);
        }
        chat.setOutbox(this);
    }

    /** Moquette logs through log4j (reload4j): warnings and errors only, to stderr. */
    private static void quietBrokerLog() {
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            org.apache.log4j.ConsoleAppender appender = new org.apache.log4j.ConsoleAppender(
                    new org.apache.log4j.PatternLayout("stand-in broker %p %c{1}: %m%n"),
                    org.apache.log4j.ConsoleAppender.SYSTEM_ERR);
            appender.setThreshold(org.apache.log4j.Level.WARN);
            root.addAppender(appender);
        }
    }


    /**
     * Connects and subscribes, trying for up to 10 s: the broker may still be binding its port when
     * startServer returns, and it drops a connection whose SUBSCRIBE it reads before its own CONNACK
     * listener has marked the connection connected; the clean session then starts over.
     */
    private void connect(MqttConnectOptions options) throws MqttException {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (!client.isConnected()) {
                    client.connect(options).waitForCompletion(10000);
                }
                client.subscribe("s/im/#", 1).waitForCompletion(10000);
                return;
            } catch (MqttException e) {
                if (System.currentTimeMillis() > until) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }
    void stop() {
        chat.setOutbox(null);
        try {
            if (client != null) {
                client.disconnectForcibly(1000, 1000);
                client.close();
            }
        } catch (MqttException ignored) {
            // closing anyway
        }
        if (broker != null) {
            broker.stopServer();
        }
    }

    String brokerUrl() {
        return brokerUrl;
    }

    void setMqttReceipts(boolean on) {
        mqttReceipts = on;
    }

    /** On: the visitor's documents are lost on the way (MQTT and HTTP): nothing reaches the chat, no receipt. */
    private volatile boolean loseDocuments;

    void loseDocuments(boolean on) {
        loseDocuments = on;
    }

    /** Drops every MQTT connection but the stand-in's own (the SDK's connection is lost). */
    int dropConnections() {
        int dropped = 0;
        for (ClientDescriptor c : broker.listConnectedClients()) {
            if (!c.getClientID().equals(clientId) && broker.disconnectClient(c.getClientID())) {
                dropped++;
            }
        }
        return dropped;
    }

    // ------------------------------------------------------------------ MQTT in

    private void onFrame(String topic, byte[] payload) {
        // s/im/{siteId}/{route|message}/{ntid}/{session}
        String[] parts = topic.split("/");
        if (parts.length != 6) {
            return;
        }
        String siteId = parts[2];
        String ntid = parts[4];
        String session = parts[5];
        NetworkMessage frame;
        try {
            frame = NetworkMessage.parseFrom(payload);
        } catch (Exception e) {
            chat.record("im-unreadable", siteId, ntid, new JSONObject());
            return;
        }
        String reply = "c/im/" + siteId + "/message/" + ntid + "/" + session;
        switch (frame.getType()) {
            case 0:
                handshake(siteId, ntid, session, frame.getHandshakeMessage().getToken(), reply);
                break;
            case 1:
                publish(reply, result(63, true, ""));
                break;
            case 2:
                synchronized (this) {
                    visitor(siteId, ntid).mqttSessions.remove(session);
                }
                publish(reply, result(62, true, ""));
                break;
            case 6:
                if (loseDocuments) {
                    break;
                }
                if (mqttReceipts) {
                    publish(reply, receipt(frame.getMessageid()));
                }
                document(siteId, ntid, frame.getMessageid(), frame.getDocumentMessage().getContentString());
                break;
            default:
                break;
        }
    }

    private void handshake(String siteId, String ntid, String session, String token, String reply) {
        StandInChat.Account account = chat.accountByNtid(ntid);
        boolean ok = !ntid.isEmpty() && (account == null || account.hasToken(token));
        chat.record("handshake", siteId, ntid, detail("session", session, "result", ok));
        List<Frame> kept = new ArrayList<>();
        long version;
        synchronized (this) {
            Visitor v = visitor(siteId, ntid);
            version = v.version;
            if (ok) {
                v.mqttSessions.add(session);
                for (Frame f : v.frames) {
                    if (KEPT.equals(f.state)) {
                        f.state = FLUSHED;
                        kept.add(f);
                    }
                }
            }
            publish(reply, result(61, ok, ok ? handshakeContent(version, 0) : ""));
            for (Frame f : kept) {
                publish(reply, document(f));
            }
        }
    }

    /** A visitor's document: handed to the chat once per messageid (a resend is only acknowledged). */
    private void document(String siteId, String ntid, String messageid, String contentString) {
        synchronized (this) {
            if (!messageid.isEmpty() && !visitor(siteId, ntid).seen.add(messageid)) {
                return;
            }
        }
        chat.onVisitorDocument(siteId, ntid, contentString);
    }

    // ------------------------------------------------------------------ to the visitor

    @Override
    public synchronized boolean toVisitor(String siteId, String ntid, JSONObject notification) {
        Visitor v = visitor(siteId, ntid);
        Frame f = new Frame();
        f.version = ++v.version;
        JSONObject body = notification.optJSONObject("body");
        f.messageid = body != null && body.has("messageid") ? body.optString("messageid") : chat.nextId("sn");
        f.contentString = notification.toString();
        v.frames.add(f);
        if (v.mqttSessions.isEmpty()) {
            f.state = KEPT;
            return false;
        }
        f.state = PUBLISHED;
        for (String session : v.mqttSessions) {
            publish("c/im/" + siteId + "/message/" + ntid + "/" + session, document(f));
        }
        return true;
    }

    /** The notifications sent to a visitor so far (live or kept), oldest first. */
    synchronized JSONArray sentTo(String siteId, String ntid) throws JSONException {
        JSONArray out = new JSONArray();
        for (Frame f : visitor(siteId, ntid).frames) {
            out.put(new JSONObject(f.contentString));
        }
        return out;
    }

    private Visitor visitor(String siteId, String ntid) {
        String key = siteId + "/" + ntid;
        Visitor v = visitors.get(key);
        if (v == null) {
            v = new Visitor();
            visitors.put(key, v);
        }
        return v;
    }

    private void publish(String topic, NetworkMessage frame) {
        try {
            client.publish(topic, frame.toByteArray(), 1, false);
        } catch (MqttException e) {
            System.err.println("stand-in IM: publish to " + topic + " failed: " + e);
        }
    }

    private static NetworkMessage result(int type, boolean ok, String content) {
        return NetworkMessage.newBuilder().setType(8).setMessageid(String.valueOf(System.currentTimeMillis()))
                .setResultMessage(NetworkMessage.ResultMessage.newBuilder().setType(type).setResult(ok)
                        .setContent(content))
                .build();
    }

    private static NetworkMessage receipt(String targetid) {
        return NetworkMessage.newBuilder().setType(5).setMessageid(String.valueOf(System.currentTimeMillis()))
                .setOrderMessage(NetworkMessage.OrderMessage.newBuilder().setType(0).setTargetid(targetid))
                .build();
    }

    private static NetworkMessage document(Frame f) {
        return NetworkMessage.newBuilder().setType(6).setMessageid(f.messageid)
                .setDocumentMessage(NetworkMessage.DocumentMessage.newBuilder().setType(11)
                        .setVersionid(f.version).setContentString(f.contentString))
                .build();
    }

    private static String handshakeContent(long version, long nextCheckInterval) {
        try {
            return new JSONObject().put("versionid", version).put("nextCheckInterval", nextCheckInterval)
                    .put("serverTime", System.currentTimeMillis()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject detail(String k1, Object v1, String k2, Object v2) {
        try {
            return new JSONObject().put(k1, v1).put(k2, v2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ IM over HTTP (short connection)

    /**
     * POST {im_http}/imhttp/{path} with the JSON bodies of MessageCreater.messageToJson; the reply is
     * {"result":…, "nextCheckInterval", "versionid", "messages":[frame JSON…]}.
     */
    JSONObject http(String path, JSONObject body) throws JSONException {
        String siteId = body.optString("siteid");
        String ntid = body.optString("userid");
        String session = body.optString("sessionid");
        JSONObject reply = new JSONObject().put("result", true);
        JSONArray messages = new JSONArray();
        if ("handshake".equals(path)) {
            JSONObject hs = body.optJSONObject("message") == null ? new JSONObject()
                    : body.optJSONObject("message").optJSONObject("handshakeMessage");
            StandInChat.Account account = chat.accountByNtid(ntid);
            boolean ok = !ntid.isEmpty() && (account == null || hs == null || account.hasToken(hs.optString("token")));
            chat.record("handshake", siteId, ntid, detail("session", session, "http", ok));
            reply.put("result", ok);
            if (ok) {
                synchronized (this) {
                    Visitor v = visitor(siteId, ntid);
                    reply.put("versionid", v.version).put("nextCheckInterval", 2000);
                    for (Frame f : v.frames) {
                        if (KEPT.equals(f.state)) {
                            f.state = PULLED;
                            messages.put(frameJson(f));
                        }
                    }
                }
            }
        } else if ("message".equals(path)) {
            JSONArray list = body.optJSONArray("message");
            for (int i = 0; list != null && !loseDocuments && i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                JSONObject doc = m.optJSONObject("documentMessage");
                String messageid = m.optString("messageid");
                messages.put(new JSONObject().put("type", 5).put("messageid", String.valueOf(System.currentTimeMillis()))
                        .put("orderMessage", new JSONObject().put("type", 0).put("targetid", messageid).put("versionid", 0)));
                if (doc != null) {
                    document(siteId, ntid, messageid, doc.optString("contentString"));
                }
            }
        } else if ("pull".equals(path)) {
            long from = body.optLong("versionid");
            synchronized (this) {
                for (Frame f : visitor(siteId, ntid).frames) {
                    if (f.version >= from && !FLUSHED.equals(f.state)) {
                        f.state = PULLED;
                        messages.put(frameJson(f));
                    }
                }
            }
        } else if (!"keepalive".equals(path)) {
            return null;
        }
        if ("message".equals(path) || "keepalive".equals(path)) {
            // what the chat answered meanwhile and no live MQTT session took goes back in the reply
            synchronized (this) {
                for (Frame f : visitor(siteId, ntid).frames) {
                    if (KEPT.equals(f.state)) {
                        f.state = PULLED;
                        messages.put(frameJson(f));
                    }
                }
            }
        }
        reply.put("messages", messages);
        return reply;
    }

    private static JSONObject frameJson(Frame f) throws JSONException {
        return new JSONObject().put("type", 6).put("messageid", f.messageid)
                .put("documentMessage", new JSONObject().put("type", 11).put("versionid", f.version)
                        .put("contentString", f.contentString));
    }
}
