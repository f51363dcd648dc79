/*
 * Keeps a predicted-message notification; parsePredictMessageJson() returns its JSON text, or ""
 * when null, and methodCode, message, fromUser and converId are never filled by this class.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyOnPredictMessage {
    public int methodCode;
    public String message;
    public String fromUser;
    public String converId;

    private JSONObject jo;

    public RemoteNotifyOnPredictMessage(JSONObject json) {
        jo = json;
    }

    public String parsePredictMessageJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }
}
