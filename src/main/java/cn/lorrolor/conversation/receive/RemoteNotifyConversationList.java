/*
 * Wraps a conversation-list notification: the constructor stores the JSON and
 * parseConversationListJson() returns its text, or "" when null was passed. No public field is
 * assigned here, including the self-typed converListArray, which stays null.
 */
package cn.lorrolor.conversation.receive;

import java.util.ArrayList;

import org.json.JSONObject;

public class RemoteNotifyConversationList {
    public int methodCode;
    public String converId;
    public String logo;
    public String name;
    public ArrayList<RemoteNotifyConversationList> converListArray = null;
    public String userId;
    public int status = -1;
    public long startTime = 0;
    public String customerId = null;

    private JSONObject jo;

    public RemoteNotifyConversationList(JSONObject json) {
        jo = json;
    }

    public String parseConversationListJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }
}
