/*
 * Keeps a history-conversations notification's JSON; parseJson() returns it serialized, or "" when
 * it is null.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyUserHistoryConversations {

    private JSONObject jo;

    public RemoteNotifyUserHistoryConversations(JSONObject json) {
        jo = json;
    }


    public String parseJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
