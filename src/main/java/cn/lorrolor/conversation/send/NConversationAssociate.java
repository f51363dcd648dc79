/*
 * Builds an outgoing message that links a conversation to one or more cooperation targets. The
 * constructor fills inherited BaseMsg fields, and createMsg4Send sets the cooperate code and hands
 * serialization to BaseMsg.ntCooperate.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * social会话关联类
 */
public class NConversationAssociate extends  BaseMsg{

    //构造函数
    public NConversationAssociate(String converid, String taskid, String vistorname, int cooptype, String description, NCooperateTargets... targets){
        this.converid = converid;
        this.taskid = taskid;
        this.vistorname  = vistorname;
        this.cooptype = cooptype;
        this.description = description;
        // The varargs array is stored by reference, not copied.
        this.targets_cooperate = targets;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteConversationCooperate;
        return super.ntCooperate();
    }

    /**
     * 创建关联者类
     */
    public static class NCooperateTargets{
        /**类型：1，客服；2，微信；3，QQ*/
        public int type = 1;
        /**目标id*/
        public String targetid;
    }
}
