/*
 * Builds the reply to a conversation cooperation request. The constructor stores the conversation
 * id, task id, cooperation type, description and operation in inherited fields. createMsg4Send
 * sets the result code and lets BaseMsg.ntCooperateResult produce the text.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 会话的关联接口
 */
public class NConversationAssociateSendResult extends BaseMsg {

    //构造函数
    public NConversationAssociateSendResult(String converid, int opetation, String taskid, int cooptype, String description){
        this.converid = converid;
        this.taskid = taskid;
        this.cooptype = cooptype;
        this.description = description;
        this.operation_cooperate = opetation;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteConversationCooperateResult;
        return super.ntCooperateResult();
    }
}
