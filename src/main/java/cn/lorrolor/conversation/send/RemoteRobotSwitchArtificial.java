/*
 * Asks to move a robot conversation to a human agent. The constructor stores the conversation id,
 * the customer id and the new template id. createMsg4Send puts all three into an NJSONObject and
 * passes it to BaseMsg.ntRobotSwitch.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NJSONObject;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 机器人会话转人工请求
 *
 */
public class RemoteRobotSwitchArtificial extends BaseMsg {
    public RemoteRobotSwitchArtificial(String converId, String customerId, String templateId)
    {
        this.converid = converId;
        this.customerid = customerId;
        this.templateid = templateId;
    }

    /**
     * 用户id
     */
    public String customerid;

    /**
     * 新的templateid
     */
    public String templateid;

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteRobotSwitchArtificial;
        NJSONObject jso = new NJSONObject();
        // A failed put is only printed, and the partly filled object is still sent.
        try {
            jso.put("converid", converid);
            jso.put("customerid", customerid);
            jso.put("templateid", templateid);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return super.ntRobotSwitch(jso);
    }
}
