/*
 * Keeps a cooperation-result notification's JSON; parseJson() returns it as text, or "" when null.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyCooperateResult {

    private JSONObject jo;

    public RemoteNotifyCooperateResult(JSONObject json) {
        jo = json;
    }

    public String parseJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
