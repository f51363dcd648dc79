/*
 * Builds the JSON request strings for chat messages, conversation control, queues, history,
 * cooperation and stream media. A caller fills the public fields of one instance and then calls a
 * single builder. The builder returns {"head": ..., "body": ...}, with the head from getHeader and
 * the body from those fields, the shared GlobalUtil or SDKCoreManager. Field initializers already
 * call MsgUtils.getMsgId, read GlobalUtilFactory.siteId and reach SDKCoreManager's conversation
 * manager, so these must be ready before any instance is created. Every public builder catches
 * exceptions and returns an empty string, and several also return one when GlobalUtilFactory has
 * no GlobalUtil.
 */
package cn.lorrolor.conversation.msgutil;

import android.text.TextUtils;

import cn.lorrolor.conversation.send.NConversationAssociate;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:Socket写入的消息体<br>
 */

public class BaseMsg {
    /**
     * Sent as body "operation" only by callBackStreamMedia.
     */
    public int operation;
    /**
     * Sent as body "operation" by ntCooperateResult, kept apart from the stream media operation.
     */
    public int operation_cooperate;
    /**
     * Written to the head as "m" by getHeader for every builder.
     */
    public int m = 0;

    /**
     * Written to the head as "v"; requestChatMsg writes its own fixed sdk string in exterinfo, so
     * changing this does not change that value.
     */
    public String v = "V3.1.3";//协议版本号
    /**
     * Sent in fromuser by requestChatMsg and enterConversation.
     */
    public int chatstatus = 1;
    /**
     * Sent as fromuser "status" by createMsg4Send and predictMsg, and as body "status" by
     * changeUserStatus.
     */
    public int status_user = 1;        //切换客服状态
    /**
     * Empty by default; createMsg4Send falls back to the global converId when it is empty, but
     * exitORleaveConversation, getMsg4DB and the cooperation and stream builders send it as it
     * stands.
     */
    public String converid = "";
    /**
     * getMsg4DB returns an empty string when this is 0, so such messages yield no database record.
     */
    public int superMsgType = -1;//0 表示继续留言消息，1 表示发送商品参数消息
    /**
     * Read with rp by getHistoryMsg, which writes it only when both are non-zero.
     */
    public int page = 0;//当前页
    public int rp = 0;//请求条数
    /**
     * Copied from siteId when the instance is built, so a later change to siteId reaches the head
     * through getHeader but not this field.
     */
    public String target = GlobalUtilFactory.siteId;
    /**
     * A random integer from 0 to 99999 written in front of the current millis; for example 4217
     * and 1234567890123 give "42171234567890123".
     */
    public String requestid = "" + (int) (Math.random() * 100000.0) + System.currentTimeMillis();
    public String exterinfo = "";
    /**
     * Each instance takes a fresh id from MsgUtils when constructed, so reusing an instance
     * resends the same id.
     */
    public String messageid = MsgUtils.getMsgId();
    /**
     * Sent by createMsg4Send and stored by getMsg4DB; default 11.
     */
    public int msgtype = 11;
    public String message = "";
    public String touser = "";
    /**
     * Local clock at construction, not the server-corrected time from MsgUtils.getMsgTime.
     */
    public long createat = System.currentTimeMillis();
    /**
     * Sent as body "status" by createMsg4Send.
     */
    public int status_msg = 0;//0 正常状态 1 撤回状态
    public String url = "";
    public String sourceurl = "";
    public String size = "";
    public int duration = 0;
    public int sys = -1;

    /**
     * Written into startpage by requestChatMsg; while this is null, Android's JSONObject.put
     * removes the key instead of writing it.
     */
    private String level;//用户来源标签级别
    private String levelname;//用户来源标签名
    //转入数据类型增加 0方式机器人
    public int headto = 0;
    /**
     * Used only by getMsg4DB as toUsers when the client type is not 1; the request builders read
     * the global templateId instead.
     */
    public String templateId;//接待组Id
    //打开会话/接入转入方式
    public int joinConversationType = 0;//0常规连接,1自动接入,2打开会话 3.转接
    //会话关联的标识
    public int type_associate = 0;//会话关联的类型  1:语音
    /**
     * Sent by ntCooperate, ntCooperateResult and the three stream media builders.
     */
    public String taskid = "";
    public int cooptype = 1; //1 ：协作 2：协助 3：转办
    public String description = "";
    /**
     * Sent only by leaveStreamMedia.
     */
    public long time = 0L;
    /**
     * May stay null; ntCooperate then sends an empty targets array.
     */
    public NConversationAssociate.NCooperateTargets[] targets_cooperate;
    public String targetid;
    public String targetname;

    public String vistorname = "";

    /**
     * Sent only by streamMedia.
     */
    public int tasktype;

    /**
     * Read once at construction from the conversation manager; requestChatMsg sends it in
     * startpage.
     */
    private String prid = SDKCoreManager.getInstance().getConversationManager().goodsId;//产品ID
    public String callbackid = "ntsdk";//问答树回调id


    /**
     * Builds a chat message: head, then a body with the message fields and a fromuser block. It
     * reads GlobalUtil without a null check, so a missing GlobalUtil throws inside the try and
     * yields an empty string.
     */
    public String createMsg4Send() {
        try {
            JSONObject msgJSONobj = new JSONObject();

            JSONObject bodyJSONobj = new JSONObject();
            JSONObject fromuserJSONobj = new JSONObject();

            JSONObject head = getHeader();

            msgJSONobj.put("head", head);

            // The field wins when set; for example, converid "" with a global converId "c1" sends
            // "c1".
            if (TextUtils.isEmpty(converid)) {
                bodyJSONobj.put("converid", GlobalUtilFactory.getGlobalUtil().converId);
            } else {
                bodyJSONobj.put("converid", converid);
            }
            bodyJSONobj.put("messageid", messageid);
            bodyJSONobj.put("message", message);
            bodyJSONobj.put("msgtype", msgtype);
            bodyJSONobj.put("sys", 0);
            bodyJSONobj.put("createat", createat);
            bodyJSONobj.put("status", status_msg);
            bodyJSONobj.put("url", url);
            bodyJSONobj.put("sourceurl", sourceurl);
            bodyJSONobj.put("size", size);
            bodyJSONobj.put("duration", duration);

            // The sender is identified by the SDK's ntid together with the status of this instance
            // and the global client type.
            fromuserJSONobj.put("userid", SDKCoreManager.getInstance().getNtid());
            fromuserJSONobj.put("status", status_user);
            fromuserJSONobj.put("type", GlobalUtilFactory.getGlobalUtil().clientType);
            bodyJSONobj.put("fromuser", fromuserJSONobj);

            msgJSONobj.put("body", bodyJSONobj);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds a chat request whose body depends on the global client type: type 2 builds a full
     * visitor request, type 1 a short one, and any other type gets an empty body. The head is
     * built before the null check, so a missing GlobalUtil still just returns an empty string.
     */
    public String requestChatMsg() {
        try {
            JSONObject msgJSONobj = new JSONObject();
            JSONObject bodyJSONobj = new JSONObject();

            JSONObject head = getHeader();

            msgJSONobj.put("head", head);

            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil == null) {
                return "";
            }


            // Client type 2 requests as body type 1, with user info, start page, request id, trail
            // sid and device info.
            if (globalUtil.clientType == 2) {//mis 微信端
                bodyJSONobj.put("type", 1);

                JSONObject userinfoJSONobj = new JSONObject();
                JSONObject exterinfoJSONobj = new JSONObject();
                JSONObject fromuserJSONobj = new JSONObject();
                JSONObject startpageJSONobj = new JSONObject();




                userinfoJSONobj.put("username", SDKCoreManager.getInstance().getUserName());
                userinfoJSONobj.put("loginid", SDKCoreManager.getInstance().getUserId());



                fromuserJSONobj.put("userinfo", userinfoJSONobj);

                startpageJSONobj.put("url", globalUtil.startPageUrl);
                startpageJSONobj.put("pagetitle", globalUtil.startPageTitle);
                startpageJSONobj.put("level", level);
                startpageJSONobj.put("levelname", levelname);
                startpageJSONobj.put("prid", prid);

                fromuserJSONobj.put("startpage", startpageJSONobj);
                bodyJSONobj.put("requestid", requestid);
                bodyJSONobj.put("sid", GlobalUtilFactory.getGlobalUtil().getTrail_sid());
                fromuserJSONobj.put("userid", SDKCoreManager.getInstance().getNtid());
                fromuserJSONobj.put("chatstatus", chatstatus);
                fromuserJSONobj.put("type", globalUtil.clientType);
                bodyJSONobj.put("fromuser", fromuserJSONobj);

                // toUser takes priority; templateid is sent only when toUser is empty, and neither
                // key is sent when both are empty.
                if(!TextUtils.isEmpty(globalUtil.toUser)){
                    bodyJSONobj.put("userid", globalUtil.toUser);
                } else if(!TextUtils.isEmpty(globalUtil.templateId)){
                    bodyJSONobj.put("templateid", globalUtil.templateId);
                }

                // Records the request id against the global templateId even when userid was sent;
                // a failure here is swallowed so the request is still returned.
                try {
                    SDKCoreManager.getInstance().getConversationManager().putTargetId2RequestIdMap(globalUtil.templateId, requestid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                exterinfoJSONobj.put("sdk", "V3.1.3");
                exterinfoJSONobj.put("imei", globalUtil.getImei());
                exterinfoJSONobj.put("devicetype", "android");
                bodyJSONobj.put("exterinfo", exterinfoJSONobj);
                bodyJSONobj.put("encryption", GlobalUtilFactory.encryption);
            } else if (globalUtil.clientType == 1) {//客户端
                bodyJSONobj.put("type", 2);
                bodyJSONobj.put("userid", globalUtil.toUser);
                bodyJSONobj.put("converid", globalUtil.converId);
                bodyJSONobj.put("templateid", globalUtil.templateId);
            }

            msgJSONobj.put("body", bodyJSONobj);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Body holds only status_user.
     */
    public String changeUserStatus() {
        try {
            JSONObject msgJSONobj = new JSONObject();
            JSONObject jsb = new JSONObject();
            JSONObject head = getHeader();
            jsb.put("status", status_user);

            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Body holds only the global converId, not this instance's converid.
     */
    public String operatorConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        try {
            JSONObject msgJSONobj = new JSONObject();
            JSONObject jsb = new JSONObject();
            JSONObject head = getHeader();

            msgJSONobj.put("head", head);
            jsb.put("converid", globalUtil.converId);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the global converId with joinConversationType as "type".
     */
    public String joinConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        try {
            JSONObject msgJSONobj = new JSONObject();
            JSONObject jsb = new JSONObject();
            JSONObject head = getHeader();

            msgJSONobj.put("head", head);
            jsb.put("converid", globalUtil.converId);
            jsb.put("type", joinConversationType);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends the client type twice, as body "usertype" and as fromuser "type".
     */
    public String enterConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        try {
            JSONObject msgJSONobj = new JSONObject();

            JSONObject jsb = new JSONObject();

            JSONObject fromuserJSONobj = new JSONObject();

            JSONObject head = getHeader();
            jsb.put("converid", globalUtil.converId);
            jsb.put("usertype", globalUtil.clientType);

            fromuserJSONobj.put("userid", SDKCoreManager.getInstance().getNtid());
            fromuserJSONobj.put("chatstatus", chatstatus);
            fromuserJSONobj.put("type", globalUtil.clientType);

            jsb.put("fromuser", fromuserJSONobj);

            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends this instance's converid, not the global one, so callers must set it first; GlobalUtil
     * must still exist or an empty string is returned.
     */
    public String exitORleaveConversation() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        try {
            JSONObject msgJSONobj = new JSONObject();

            JSONObject jsb = new JSONObject();

            JSONObject head = getHeader();
            jsb.put("converid", converid);

            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Leaves the queue identified by the global templateId.
     */
    public String exitQueue() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        try {
            JSONObject msgJSONobj = new JSONObject();
            JSONObject head = getHeader();
            JSONObject jsb = new JSONObject();
            jsb.put("templateid", globalUtil.templateId);
            jsb.put("headto", headto);
            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Body holds only target, the siteId captured at construction.
     */
    public String getuserConversation() {
        try {
            JSONObject msgJSONobj = new JSONObject();

            JSONObject jsb = new JSONObject();

            JSONObject head = getHeader();
            jsb.put("target", target);
            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends message for the global conversation, using the global converId rather than the field.
     */
    public String predictMsg() {
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil == null) {
            return "";
        }
        try {
            JSONObject msgJSONobj = new JSONObject();

            JSONObject jsb = new JSONObject();

            JSONObject fromuserJSONobj = new JSONObject();

            JSONObject head = getHeader();

            fromuserJSONobj.put("userid", SDKCoreManager.getInstance().getNtid());
            fromuserJSONobj.put("status", status_user);
            fromuserJSONobj.put("type", globalUtil.clientType);

            jsb.put("fromuser", fromuserJSONobj);

            jsb.put("converid", globalUtil.converId);
            jsb.put("message", message);

            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 暴露接口，用于消息存数据库使用，
     *
     * @return
     */
    public String getMsg4DB() {
        // Builds a flat record for local storage instead of a head/body request. userId and
        // fromUser both hold the SDK ntid, and superMsgType and msgStatus are written as strings;
        // the record is also logged.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
    
        if (globalUtil == null) {
            return "";
        }
    
        if (superMsgType == 0) {
            return "";
        }
        try {
            JSONObject jso = new JSONObject();
            jso.put("msgType", msgtype);
            jso.put("msgContent", message);
            jso.put("userId", SDKCoreManager.getInstance().getNtid());
            // Client type 1 stores touser as the recipient; any other type stores this instance's
            // templateId.
            if (globalUtil.clientType == 1) {
                jso.put("toUsers", touser);
            } else {
                jso.put("toUsers", templateId);
            }
            jso.put("converId", converid);
            jso.put("msgTime", createat);
            jso.put("msgId", messageid);
            jso.put("fromUser", SDKCoreManager.getInstance().getNtid());
            jso.put("superMsgType", "" + superMsgType);
            jso.put("msgStatus", String.valueOf(1));
            jso.put("waiterId", SDKCoreManager.getInstance().getConversationManager().waiterId);//接待消息的客服ID
            NLogger.t("存消息").json(jso.toString());
            return jso.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getHistoryMsg() {
        try {
            JSONObject msgJSONobj = new JSONObject();

            JSONObject jsb = new JSONObject();

            JSONObject head = getHeader();

            // rp gates paging: with page 2 and rp 20 both are sent, with page 0 and rp 20 only rp,
            // and with rp 0 the body stays empty even if page is set.
            if (page != 0 && rp != 0) {
                jsb.put("page", page);
                jsb.put("rp", rp);
            }
            if (page == 0 && rp != 0) {
                jsb.put("rp", rp);
            }

            msgJSONobj.put("head", head);
            msgJSONobj.put("body", jsb);

            return msgJSONobj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取头文件
     *
     * @return
     * @throws JSONException
     */
    private JSONObject getHeader() throws JSONException {
        // Shared by every builder: m and v come from this instance, while u, t and e are read live
        // from SDKCoreManager and siteId on each call.
        JSONObject headobj = new JSONObject();
        headobj.put("m", m);
        headobj.put("u", SDKCoreManager.getInstance().getNtid());
        headobj.put("t", SDKCoreManager.getInstance().getToken());
        headobj.put("e", GlobalUtilFactory.siteId);
        headobj.put("v", v);
        return headobj;
    }

    /**
     * 点击评价
     * @param body
     * @return
     */
    public  String ntEvaluation(JSONObject body){
        // The caller's body is placed under "body" as given, with only the standard head added.
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject headJSONobj = getHeader();
            msgjsonObj.put("head", headJSONobj);
            msgjsonObj.put("body", body);
            return msgjsonObj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 会话发起会话关联
     * @return
     */
    public  String ntCooperate(){
        // Targets are turned into objects with targetid and type. Any exception is swallowed
        // without a stack trace, leaving the empty result.
        String result = "";
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject bodyJsonObj = new JSONObject();
            JSONObject headJSONobj = getHeader();
            JSONArray ts = new JSONArray();
            msgjsonObj.put("head",headJSONobj);

            bodyJsonObj.put("converid",converid);
            bodyJsonObj.put("taskid",taskid);
            bodyJsonObj.put("vistorname",vistorname);
            bodyJsonObj.put("cooptype",cooptype);
            bodyJsonObj.put("description",description);

            if(targets_cooperate != null){
                for(NConversationAssociate.NCooperateTargets t : targets_cooperate){
                    JSONObject tm = new JSONObject();
                    tm.put("targetid",t.targetid);
                    tm.put("type",t.type);
                    ts.put(tm);
                }
            }

            bodyJsonObj.put("targets",ts);

            msgjsonObj.put("body",bodyJsonObj);
            result = msgjsonObj.toString();
        }catch (Exception e){
        }
        return result;
    }

    /**
     * 协作结果
     * @return
     */
    public String ntCooperateResult(){
        // Sends operation_cooperate as "operation" with the cooperation identifiers and
        // description.
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject bodyJsonObj = new JSONObject();
            JSONObject headJSONobj = getHeader();

            msgjsonObj.put("head",headJSONobj);

            bodyJsonObj.put("converid",converid);
            bodyJsonObj.put("cooptype",cooptype);
            bodyJsonObj.put("taskid",taskid);
            bodyJsonObj.put("operation",operation_cooperate);
            bodyJsonObj.put("description",description);

            msgjsonObj.put("body",bodyJsonObj);
            return msgjsonObj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 功能名称：客户端获取待接入会话
     * @return
     */
    public  String ntGetPengdingConversation(int rp,int page){
        // The parameters hide the rp and page fields, and both are always written, even when 0,
        // unlike getHistoryMsg.
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject bodyJsonObj = new JSONObject();
            JSONObject headJSONobj = getHeader();
            msgjsonObj.put("head",headJSONobj);

            bodyJsonObj.put("rp",rp);
            bodyJsonObj.put("page",page);

            msgjsonObj.put("body",bodyJsonObj);
            return msgjsonObj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 机器人开关
     * @param body
     * @return
     */
    public String ntRobotSwitch(JSONObject body) {
        // Same head-plus-given-body wrapping as ntEvaluation.
        try {
            JSONObject msgjsonObj = new JSONObject();
            JSONObject headJSONobj = getHeader();
            msgjsonObj.put("head", headJSONobj);
            msgjsonObj.put("body", body);
            return msgjsonObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 离开流媒体
     * @return
     */
    public String  leaveStreamMedia(){
        // Sends converid, taskid, description and time from the fields.
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject body = new JSONObject();
            JSONObject headJSONobj = getHeader();
            msgjsonObj.put("head",headJSONobj);
            body.put("converid",converid);
            body.put("taskid",taskid);
            body.put("description",description);
            body.put("time",time);
            msgjsonObj.put("body",body);
            return msgjsonObj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Like leaveStreamMedia but sends operation instead of time.
     */
    public String  callBackStreamMedia(){
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject body = new JSONObject();
            JSONObject headJSONobj = getHeader();
            msgjsonObj.put("head",headJSONobj);

            body.put("converid",converid);
            body.put("taskid",taskid);
            body.put("operation",operation);
            body.put("description",description);

            msgjsonObj.put("body",body);
            return msgjsonObj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Like leaveStreamMedia but sends tasktype instead of time.
     */
    public String  streamMedia(){
        try{
            JSONObject msgjsonObj = new JSONObject();
            JSONObject body = new JSONObject();
            JSONObject headJSONobj = getHeader();
            msgjsonObj.put("head",headJSONobj);

            body.put("converid",converid);
            body.put("taskid",taskid);
            body.put("tasktype",tasktype);
            body.put("description",description);

            msgjsonObj.put("body",body);
            return msgjsonObj.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
