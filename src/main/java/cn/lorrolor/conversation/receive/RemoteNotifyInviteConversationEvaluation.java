/*
 * Stores an evaluation-invitation notification; parseQueueInformationJson() returns its JSON text,
 * or "" when null, and methodCode and message are never set here.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyInviteConversationEvaluation {
    public int methodCode;
    public String message = null;

    private JSONObject jo;

    public RemoteNotifyInviteConversationEvaluation(JSONObject json) {
        jo = json;
    }


    public String parseQueueInformationJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }
}
