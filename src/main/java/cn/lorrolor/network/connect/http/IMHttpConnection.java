package cn.lorrolor.network.connect.http;

import android.text.TextUtils;

import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.network.netcore.NIMLogicManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IM 短连接: mqtt 长连接的 HTTP 备用通道, 地址为 config.get_http_serverUrl() (服务器列表的 im_http).
 *
 * Protocol (every request: POST, Content-Type application/json; charset=utf-8, JSON body; JSON reply):
 * <pre>
 *   {im_http}/imhttp/handshake  body = MessageCreater.messageToJson(0, msg)   handshake
 *   {im_http}/imhttp/keepalive  body = MessageCreater.messageToJson(1, msg)   keepalive
 *   {im_http}/imhttp/message    body = MessageCreater.messageToJson(6, msg)   a document (chat JSON in
 *                                      message[0].documentMessage.contentString); the server answers with
 *                                      the receipt. Accepted for any session of the user: a message
 *                                      without receipt is resent here while mqtt is the live link.
 *   {im_http}/imhttp/pull       body = {"userid","siteid","sessionid","versionid":<first version wanted>}
 *                                      the messages for the user with versionid >= versionid
 * </pre>
 * Reply to each: {"result":true|false, "nextCheckInterval":ms, "versionid":n, "messages":[frame...]}.
 * HTTP status other than 200 or "result":false is a failure. "nextCheckInterval" (default 6000, 0 = no
 * polling) and "versionid" (the user's current message version) are read from the handshake reply only.
 * A frame is the JSON form of the protobuf NetworkMessage:
 * <pre>
 *   {"type":5,"messageid","fromUser","toUser","fromConversation","toConversation",
 *    "orderMessage":{"type","targetid":<acknowledged messageid>,"versionid","expire","validtime","content"}}
 *   {"type":6,"messageid","fromUser","toUser","fromConversation","toConversation",
 *    "documentMessage":{"type","versionid","contentString":<chat JSON {"m":..,"body":..}>}}
 * </pre>
 * Frames of every reply go to NIMLogicManager.receiveMessage (type 5 = send receipt, 6 = document).
 */
public class IMHttpConnection {
    /**
     * 握手成功 (shortConnectIM 的返回值)
     */
    private static final int CONNECT_SUCCESS = 2;
    /**
     * Callers treat any value other than CONNECT_SUCCESS as failure.
     */
    private static final int CONNECT_FAILED = 1;
    /**
     * Used for both the connect and the read timeouts, so each phase may wait up to 10 s.
     */
    private static final int TIMEOUT = 10000;

    private NIMClientConfig config;
    private NIMLogicManager manager;

    public IMHttpConnection(NIMClientConfig config, NIMLogicManager manager) {
        this.config = config;
        this.manager = manager;
    }

    /**
     * 短连接握手
     *
     * @return 2 成功, 其它失败
     */
    public int shortConnectIM() {
        NIMMessage handshake = new NIMMessage();
        handshake.setType(0);
        // post returns null on any failure and has already flagged the short-connection exception,
        // so only the failure code is returned here.
        JSONObject reply = post("handshake", manager.creater.messageToJson(0, handshake));
        if (reply == null) {
            return CONNECT_FAILED;
        }
        NLogger.t("IMCC-连接-短").i("短连接握手成功");
        // A successful handshake counts as activity and stamps the last-message time.
        NIMLogicManager.lastMsgTime = System.currentTimeMillis();
        // 首次记录版本号, 否则从本地最大版本号拉取离线消息 (同长连接握手)
        if (0 == NIMLogicManager.localMaxVersion) {
            // A reply without versionid stores 0, so the next handshake takes the first-time
            // branch again instead of pulling.
            NIMLogicManager.localMaxVersion = reply.optLong("versionid");
        } else {
            manager.pullMessage(NIMLogicManager.localMaxVersion);
        }
        // The interval defaults to 6000 ms when the reply lacks nextCheckInterval.
        manager.startPullMessageTask(reply.optLong("nextCheckInterval", 6000L));
        return CONNECT_SUCCESS;
    }

    /**
     * 短连接保活
     */
    public void sendKeepLive() {
        NIMMessage keepalive = new NIMMessage();
        keepalive.setType(1);
        // The reply is ignored. A failure only shows as the exception flag set inside post.
        post("keepalive", manager.creater.messageToJson(1, keepalive));
    }

    /**
     * 短连接发送消息; 文档消息 (6) 发往 message, 保活 (1) 发往 keepalive, 其它类型短连接不发送
     */
    public void sendMessage(int type, NIMMessage message) {
        if (type == 6) {
            post("message", manager.creater.messageToJson(6, message));
        } else if (type == 1) {
            // A fresh keepalive is built. The message passed in is not sent.
            sendKeepLive();
        } else {
            NLogger.t("IMCC-连接-短").i("短连接不发送类型 %s 的消息", type);
        }
    }

    /**
     * 拉取版本号 fromVersion 起的消息
     */
    public void pullMessage(long fromVersion) {
        // If building the body throws, the exception is only printed. Nothing is posted and no
        // exception flag is set.
        try {
            JSONObject body = new JSONObject();
            body.put("userid", config.get_userId());
            body.put("siteid", config.get_appkey());
            body.put("sessionid", manager.sessionId);
            body.put("versionid", fromVersion);
            post("pull", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POST 到 {im_http}/imhttp/{path}, 把回复里的消息交给 NIMLogicManager
     *
     * @return 成功的回复, 失败为 null (并标记短连接异常)
     */
    private JSONObject post(String path, JSONObject body) {
        String serverUrl = config.get_http_serverUrl();
        // A missing server URL fails the same way as a network error, without any request being
        // made.
        if (TextUtils.isEmpty(serverUrl)) {
            manager.setShortConnectionException();
            return null;
        }
        String url = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "imhttp/" + path;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The body is encoded as UTF-8 to match the charset in the Content-Type header.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Throwing sends non-200 replies down the shared failure path: log, flag and
                // return null.
                throw new Exception("http " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded once after all reads, so a multi-byte character split across
            // 4096-byte reads stays intact.
            JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
            // A reply without "result" reads as false and fails.
            if (!reply.optBoolean("result")) {
                throw new Exception("result false");
            }
            JSONArray messages = reply.optJSONArray("messages");
            if (messages != null) {
                // Frames are delivered before returning, even for keepalive and pull replies. An
                // element that is not an object aborts the rest and marks failure, but earlier
                // frames stay delivered.
                for (int i = 0; i < messages.length(); i++) {
                    manager.receiveMessage(jsonToMessage(messages.getJSONObject(i)));
                }
            }
            return reply;
        } catch (Exception e) {
            NLogger.t("IMCC-连接-短").e("短连接请求失败 %s : %s", path, e.toString());
            manager.setShortConnectionException();
            return null;
        } finally {
            if (connection != null) {
                // Runs on both the success and the failure path.
                connection.disconnect();
            }
        }
    }

    /**
     * 回复里的消息 JSON 转 NIMMessage (字段同 MessageCreater.probufToMessage)
     */
    private NIMMessage jsonToMessage(JSONObject json) {
        NIMMessage message = new NIMMessage();
        message.setMessageid(json.optString("messageid"));
        message.setFromUser(json.optString("fromUser"));
        message.setToUser(json.optString("toUser"));
        message.setFromConversation(json.optString("fromConversation"));
        message.setToConversation(json.optString("toConversation"));
        message.setType(json.optInt("type"));
        JSONObject order = json.optJSONObject("orderMessage");
        // Order fields are read only for type 5 and document fields only for type 6. Other types
        // keep just the header fields.
        if (message.getType() == 5 && order != null) {
            message.setSubType(order.optInt("type"));
            message.setTargetid(order.optString("targetid"));
            message.setVersionid(order.optLong("versionid"));
            message.setExpire(order.optLong("expire"));
            message.setValidtime(order.optLong("validtime"));
            message.setContent(order.optString("content"));
        }
        JSONObject document = json.optJSONObject("documentMessage");
        if (message.getType() == 6 && document != null) {
            message.setSubType(document.optInt("type"));
            message.setVersionid(document.optLong("versionid"));
            message.setContentString(document.optString("contentString"));
        }
        return message;
    }
}
