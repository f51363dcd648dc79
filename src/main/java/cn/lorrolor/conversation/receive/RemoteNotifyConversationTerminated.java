/*
 * Stores a conversation-terminated notification and returns it as JSON text, or "" for null; the
 * package-private fields are never assigned here.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyConversationTerminated {
    String converId;
    String fromUser;
    String method;
    JSONObject reason;

    private JSONObject jo;

    public RemoteNotifyConversationTerminated(JSONObject json) {
        jo = json;
    }

    public String parseConversationTerminatedParse() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
