/*
 * Builds the paged request for a user's past conversations. createMsg4Send takes the inherited
 * history message, parses it as JSON, adds callbackid inside its "body" object, and serialises it
 * again.
 */
package cn.lorrolor.conversation.send;

import android.text.TextUtils;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户历史会话列表
 */
public class RemoteGetUserHistoryConversions extends BaseMsg {

    public RemoteGetUserHistoryConversions(int rp, int page, String callbackid) {
        this.rp = rp;
        this.page = page;
        this.callbackid = callbackid;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteGetUserHistoryConversions;
        String msg = super.getHistoryMsg();
        // An empty builder result is passed through unchanged and never parsed.
        if (TextUtils.isEmpty(msg)) {
            return msg;
        }
        // The reply (5002) carries the callbackid back, so it goes into the body beside rp/page.
        try {
            JSONObject jso = new JSONObject(msg);
            jso.getJSONObject("body").put("callbackid", callbackid);
            return jso.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
