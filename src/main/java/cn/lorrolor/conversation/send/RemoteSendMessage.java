/*
 * Builds a chat message for sending, where message holds JSON text. Both constructors read its
 * createTime into createat. The first takes the template id from the global util, and the second
 * takes it as an argument. createMsg4Send reads createTime again, unpacks type-specific fields for
 * msgtype 11 to 14, then leaves the text to BaseMsg.createMsg4Send.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话发消息接口
 *
 */
public class RemoteSendMessage extends BaseMsg {


    /**
     * 构造函数
     *
     * @param converid       会话标识
     * @param msgType        消息类型
     * @param msg            消息数据
     * @param userMsgType    消息提示类型
     * @param msgId          消息id
     */
    public RemoteSendMessage(String converid, int msgType, String msg, int userMsgType, String msgId){
        this.converid = converid;
        this.msgtype = msgType;
        this.message = msg;
        this.messageid = msgId;
        this.superMsgType = userMsgType;

        // If message is not JSON or has no createTime, the exception is printed and createat keeps
        // its previous value.
        try {
            this.createat = new JSONObject(this.message).getLong("createTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        // Without a global util, templateId keeps its inherited value.
        if (globalUtil != null) {
            this.templateId = globalUtil.templateId;
        }
    }

    /**
     * 构造函数
     *
     * @param converId       会话标识
     * @param msgType        消息类型
     * @param msg            消息数据
     * @param userMsgType    消息提示类型
     * @param msgId          消息id
     * @param templeteId     接待组id
     */
    public RemoteSendMessage(String converId, int msgType, String msg, int userMsgType, String msgId, String templeteId){
        this.converid = converId;
        this.msgtype = msgType;
        this.message = msg;
        this.messageid = msgId;
        this.superMsgType = userMsgType;

        try {
            this.createat = new JSONObject(this.message).getLong("createTime");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.templateId = templeteId;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteSendMessage;
        try {
            // For types 11 to 14, message is overwritten below with the inner text. A second call
            // would parse that text instead of the original JSON, so build each instance's send
            // text once.
            JSONObject jso = new JSONObject(this.message);
            if (jso.has("createTime")) {
                this.createat = jso.getLong("createTime");
            }

            // Type 11 takes only message. Type 12 adds url, sourceurl and size. Types 13 and 14
            // take message, url, sourceurl and duration. For example, type 12 with
            // {"message":"a.jpg","url":"u","size":"10"} gives message "a.jpg", url "u", sourceurl
            // "" and size "10". Other types send message unchanged.
            if (11 == msgtype){
                message = jso.optString("message");
            }else if (12 == msgtype){
                message = jso.optString("message");
                url = jso.optString("url");
                sourceurl = jso.optString("sourceurl");
                size = jso.optString("size");
            }else if (13 == msgtype){
                message = jso.optString("message");
                sourceurl = jso.optString("sourceurl");
                url = jso.optString("url");
                duration =jso.optInt("duration");
            }else if (14 == msgtype){
                message = jso.optString("message");
                url = jso.optString("url");
                sourceurl = jso.optString("sourceurl");
                duration =jso.optInt("duration");
            }
        } catch (Exception e){
        }
        // Parse failures are ignored, so the base serializer runs with whatever fields were set
        // before the failure.
        return super.createMsg4Send();
    }
}
