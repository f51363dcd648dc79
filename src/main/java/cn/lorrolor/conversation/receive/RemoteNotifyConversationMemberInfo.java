/*
 * Keeps a conversation-member notification's JSON and returns it serialized, or "" for null; the
 * public fields stay at their defaults here.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyConversationMemberInfo {
    public String converId;
    public String userId;
    public int type = -1;
    public int status;

    private JSONObject jo;

    public RemoteNotifyConversationMemberInfo(JSONObject json) {
        jo = json;
    }

    public String parseConversationMemberInfoJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
