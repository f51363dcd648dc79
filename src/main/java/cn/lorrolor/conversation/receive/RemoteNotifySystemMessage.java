/*
 * Keeps a system-message notification; parseSystemInformationJson() returns its JSON text, or ""
 * when null, while methodCode and message stay unset.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

/**
 * 系统提示信息
 */

public class RemoteNotifySystemMessage {
    public int methodCode;
    public String message = null;

    private JSONObject jo;

    public RemoteNotifySystemMessage(JSONObject json) {
        jo = json;
    }


    public String parseSystemInformationJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }
}
