/*
 * Stores a queue-information notification; parseQueueInformationJson() returns its JSON text, or
 * "" for null, while methodCode and message stay unset.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyQueueInformation {
    public int methodCode;
    public String message = null;

    private JSONObject jo;

    public RemoteNotifyQueueInformation(JSONObject json) {
        jo = json;
    }


    public String parseQueueInformationJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }
}
