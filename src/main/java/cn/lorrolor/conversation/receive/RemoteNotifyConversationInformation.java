/*
 * Holds a conversation-information notification as raw JSON: the constructor keeps the object and
 * parseConversationInformationJson() returns it serialized, or "" when null was passed. The public
 * fields, including their null and -1 defaults, are never filled by this class, so data reaches
 * callers only through the returned string.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyConversationInformation {
    public int methodCode;
    public String converId;
    public int type;
    public String name;
    public String siteId = null;
    public String logo = null;
    public int status = -1;
    public String creater = null;
    public String customerId = null;
    public String createdTime = null;
    public String startTime = null;
    public String templateId = null;
    public String templateName = null;
    JSONObject conversationInfo;

    private JSONObject jo;

    public RemoteNotifyConversationInformation(JSONObject json) {
        jo = json;
    }


    public String parseConversationInformationJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
