/*
 * Converts between the NIMMessage bean and the protobuf NetworkMessage in both directions, and
 * builds JSON request bodies for the same message kinds. Outgoing messages take sender, appkey,
 * token, device and ip from NIMClientConfig and the session id from NIMLogicManager. initCreater
 * must therefore run before messageToJson or any config-reading branch of messageToProbuf;
 * probufToMessage uses neither. On the way out, types 0, 1, 2, 5 and 6 get their own sub-messages;
 * on the way in, types 5, 6 and 8 are unpacked.
 */
package cn.lorrolor.network.message;

import android.text.TextUtils;

import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NIJsonObject;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage.Builder;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage.DocumentMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage.OrderMessage;
import cn.lorrolor.network.message.protocal.NetWorkMessageProbuf.NetworkMessage.ResultMessage;
import cn.lorrolor.network.netcore.NIMLogicManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCreater {
	private NIMClientConfig config;
	private NIMLogicManager manager;

	/**
	 * Stores the references used by later conversions; calling it again replaces both.
	 */
	public void initCreater(NIMLogicManager manager, NIMClientConfig config) {
		this.config = config;
		this.manager = manager;
	}

	/**
	 * 消息bean转buffer
	 */
	public NetworkMessage messageToProbuf(NIMMessage networkMessage) {
		Builder sendBuilder = NetworkMessage.newBuilder();
		// Types 0, 1 and 2 stamp a fresh millisecond message id and the configured sender onto the
		// passed-in message itself, overwriting the caller's values. Types 5 and 6 keep the
		// caller's id, and any other type gets only the common header set after the switch.
		switch (networkMessage.getType()) {
		/**
		 * 握手消息
		 */
		case 0:
			NetworkMessage.HandshakeMessage.Builder handshake = NetworkMessage.HandshakeMessage.newBuilder();
			String token = config.get_token();
			// A null or empty token falls back to the user id, so the handshake's token field then
			// carries the user id.
			if (TextUtils.isEmpty(token)) {
				token = config.get_userId();
			}
			networkMessage.setMessageid(String.valueOf(System.currentTimeMillis()));
			networkMessage.setFromUser(config.get_userId());
			// Protobuf setters reject null, so appkey, ip, user id and manager.sessionId must be
			// non-null here.
			handshake.setAppkey(config.get_appkey()).setDevice(config.get_device().toString()).setIp(config.getIp())
					.setSessionid(manager.sessionId).setToken(token).setUserid(config.get_userId());

			sendBuilder.setHandshakeMessage(handshake);
			break;
		/**
		 * 心跳消息
		 */
		case 1:
			// 心跳消息
			NetworkMessage.KeepAliveMessage.Builder keepalie = NetworkMessage.KeepAliveMessage.newBuilder();
			networkMessage.setMessageid(String.valueOf(System.currentTimeMillis()));
			networkMessage.setFromUser(config.get_userId());
			// The last version comes from the static NIMLogicManager.localMaxVersion, not from the
			// config's _localMaxVersion.
			keepalie.setSessionid(manager.sessionId).setLastversion(NIMLogicManager.localMaxVersion);

			sendBuilder.setKeepaliveMessage(keepalie);
			break;
		/**
		 * 关闭消息
		 */
		case 2:// 关闭消息
			NetworkMessage.DisconnectMessage.Builder disconnect = NetworkMessage.DisconnectMessage.newBuilder();
			networkMessage.setMessageid(String.valueOf(System.currentTimeMillis()));
			networkMessage.setFromUser(config.get_userId());
			// The disconnect content carries the appkey.
			disconnect.setSessionid(manager.sessionId).setContent(config.get_appkey()).setVersionid(NIMLogicManager.localMaxVersion);

			sendBuilder.setDisconnectMessage(disconnect);
			break;
		/**
		 * 指令消息
		 */
		case 5:
			networkMessage.setFromUser(config.get_userId());
			// 指令消息
			OrderMessage.Builder order = OrderMessage.newBuilder();
			// Every order field is copied, so target id and content must be non-null for the
			// protobuf setters.
			order.setType(networkMessage.getSubType()).setTargetid(networkMessage.getTargetid())
					.setExpire(networkMessage.getExpire()).setVersionid(networkMessage.getVersionid())
					.setValidtime(networkMessage.getValidtime()).setContent(networkMessage.getContent());

			sendBuilder.setOrderMessage(order);
			break;
		/**
		 * 文档消息
		 */
		case 6:
			networkMessage.setFromUser(config.get_userId());
			// 文档消息
			DocumentMessage.Builder doc = DocumentMessage.newBuilder();
			doc.setContentString(networkMessage.getContentString()).setType(networkMessage.getSubType()).setVersionid(networkMessage.getVersionid());

			sendBuilder.setDocumentMessage(doc);
			break;
		default:
			break;
		}

		// For types outside the switch, messageid and fromUser come unchanged from the caller and
		// must be non-null. The three routing fields below are set only when present, because a
		// null would be rejected.
		sendBuilder.setMessageid(networkMessage.getMessageid());
		sendBuilder.setFromUser(networkMessage.getFromUser());
		sendBuilder.setType(networkMessage.getType());
		if (networkMessage.getToUser() != null) {
			sendBuilder.setToUser(networkMessage.getToUser());
		}

		if (networkMessage.getFromConversation() != null) {
			sendBuilder.setFromConversation(networkMessage.getFromConversation());
		}

		if (networkMessage.getToConversation() != null) {
			sendBuilder.setToConversation(networkMessage.getToConversation());
		}

		// 握手消息含token,只打印消息id
		String logContent = networkMessage.getType() == 0 ? "handshake " + networkMessage.getMessageid() : sendBuilder.toString();
		NLogger.t("IMCC-连接-消息").i("创建发送消息pb : %s ", logContent);
		return sendBuilder.build();

	}

	/**
	 * 消息buffer转bean
	 */
	public NIMMessage probufToMessage(NetworkMessage message) {
		// Protobuf getters return an empty string for unset string fields, so header values that
		// were null when sent come back as empty strings.
		NIMMessage networkMessage = new NIMMessage();
		networkMessage.setMessageid(message.getMessageid());
		networkMessage.setFromUser(message.getFromUser());
		networkMessage.setToUser(message.getToUser());
		networkMessage.setFromConversation(message.getFromConversation());
		networkMessage.setToConversation(message.getToConversation());
		networkMessage.setType(message.getType());
		switch (message.getType()) {
		/**
		 * 指令消息
		 */
		case 5:
			OrderMessage order = message.getOrderMessage();
			networkMessage.setVersionid(order.getVersionid());
			networkMessage.setContent(order.getContent());
			networkMessage.setExpire(order.getExpire());
			networkMessage.setTargetid(order.getTargetid());
			networkMessage.setSubType(order.getType());
			networkMessage.setValidtime(order.getValidtime());

			break;
		/**
		 * 文档消息
		 */
		case 6:
			DocumentMessage document = message.getDocumentMessage();
			networkMessage.setContentString(document.getContentString());
			networkMessage.setSubType(document.getType());
			networkMessage.setVersionid(document.getVersionid());
			break;
		// Result messages fill only subType and content; versionid stays 0.
		case 8:
			ResultMessage resultMessage = message.getResultMessage();
			networkMessage.setSubType(resultMessage.getType());
			networkMessage.setContent(resultMessage.getContent());

			break;
		default:
			break;
		}

		return networkMessage;
	}

	/**
	 * 消息bean转json
	 */
	public JSONObject messageToJson(int type, NIMMessage networkMessage) {
		// Every result has userid, siteid (the appkey) and sessionid at top level. Only types 6, 0
		// and 1 add a message entry: a one-element array for 6 and 1, and a single object for 0.
		// Any other type returns just the three keys.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid", config.get_userId());
			jsonObject.put("siteid", config.get_appkey());
			jsonObject.put("sessionid", manager.sessionId);
			if (6 == type) {
				try {
					JSONArray ja = new JSONArray();

					NIJsonObject base = new NIJsonObject();

					NIJsonObject content = new NIJsonObject();
					try {
						// These are plain JSONObject puts, not putString, and org.json drops a key
						// whose value is null, so a null toUser or messageid leaves that key out.
						base.put("messageid", networkMessage.getMessageid());
						base.put("type", networkMessage.getType());
						base.put("sendTime", System.currentTimeMillis());
						base.put("sendStatus", 1);
						base.put("fromUser", config.get_userId());
						base.put("toUser", networkMessage.getToUser());
						content.put("versionid", networkMessage.getVersionid());
						content.put("contentString", networkMessage.getContentString());
						content.put("type", networkMessage.getSubType());

						base.put("documentMessage", content);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs even if a put above failed, so a partly filled base is still appended.
					ja.put(base);
					jsonObject.put("message", ja);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 握手消息
			} else if (type == 0) {

				try {
					// 消息体
					JSONObject msg = new JSONObject();
					msg.put("fromUser", config.get_userId());
					// The id is the current millisecond time with the suffix appended; a time of
					// 1234 gives 1234android.
					msg.put("messageid", System.currentTimeMillis() + "android");
					msg.put("sendStatus", 1);
					msg.put("type", 0);
					msg.put("sendTime", 0);
					JSONObject handshake = new JSONObject();
					// Unlike messageToProbuf, ip is sent empty here and the token has no user-id
					// fallback.
					handshake.put("ip", "");
					handshake.put("appkey", config.get_appkey());
					handshake.put("sessionid", manager.sessionId);
					handshake.put("device", config.get_device().toString());
					handshake.put("userid", config.get_userId());
					handshake.put("token", config.get_token());
					msg.put("handshakeMessage", handshake);

					jsonObject.put("message", msg);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 心跳消息
			} else if (1 == type) {
				// There is no inner try here, so a JSONException goes to the outer catch and the
				// message key stays unset.
				JSONObject msg = new JSONObject();
				msg.put("fromUser", config.get_userId());
				msg.put("type", 1);
				msg.put("messageid", System.currentTimeMillis() + "android");

				JSONArray ja = new JSONArray();
				JSONObject keepaliveMessage = new JSONObject();
				keepaliveMessage.put("sessionid", manager.sessionId);
				keepaliveMessage.put("lastversion", NIMLogicManager.localMaxVersion);
				msg.put("keepAliveMessage", keepaliveMessage);
				ja.put(msg);
				jsonObject.put("message", ja);

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// 握手消息含token,不打印内容
		String logContent = type == 0 ? "handshake" : jsonObject.toString();
		NLogger.t("IMCC-连接-消息").i("创建发送消息json  : %s ", logContent);
		return jsonObject;
	}

}
