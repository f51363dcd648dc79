/*
 * Builds the request inviting the user to evaluate a conversation. Only the conversation id is
 * stored, and BaseMsg.operatorConversation serializes it under the invite code.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 邀请用户评价会话类封装类
 */
public class RemoteInviteEvaluationConverstion extends BaseMsg {


    public RemoteInviteEvaluationConverstion(String converId)
    {
        this.converid = converId;
    }
    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteInviteEvaluationConverstion;
        return super.operatorConversation();
    }
}
