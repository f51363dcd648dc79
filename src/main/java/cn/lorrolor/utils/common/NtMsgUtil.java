/*
 * Turns an NMsg into a text-message JSONObject with its time and content, sys 0 and sendstatus 1.
 */
package cn.lorrolor.utils.common;

import cn.lorrolor.utils.entity.NMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class NtMsgUtil {
    public static JSONObject getTextMsgJson(NMsg nMsg) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("createTime", nMsg.msgTime);
            jso.put("sys", 0);
            jso.put("message", nMsg.msgContent);
            jso.put("sendstatus", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jso;
    }
}
