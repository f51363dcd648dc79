/*
 * Keeps a group-list result notification's JSON; parseJson() returns it serialized, or "" when
 * null.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

public class RemoteNotifyGetGroupListResult {

    private JSONObject jo;

    public RemoteNotifyGetGroupListResult(JSONObject json) {
        jo = json;
    }

    public String parseJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }

}
