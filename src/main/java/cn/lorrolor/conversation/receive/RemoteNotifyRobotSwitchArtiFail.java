/*
 * Holds this notification's JSON and parseJson() returns it serialized, or "" for null; converid,
 * waiter and reason stay null because nothing here assigns them.
 */
package cn.lorrolor.conversation.receive;

import org.json.JSONObject;

/**
 * 机器人接入人工失败
 */
public class RemoteNotifyRobotSwitchArtiFail {
    public String converid = null;
    public String waiter = null;
    public String reason = null;

    private JSONObject jo;

    public RemoteNotifyRobotSwitchArtiFail(JSONObject json) {
        jo = json;
    }


    public String parseJson() {
        if (jo == null) {
            return "";
        }
        return jo.toString();
    }
}
