/*
 * Keeps a pending-conversation notification's JSON; parseJson() returns it serialized, or "" when
 * it is null.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyPendingConversation {

    private JSONObject jo;

    public RemoteNotifyPendingConversation(JSONObject json) {
        jo = json;
    }


    public String parseJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
