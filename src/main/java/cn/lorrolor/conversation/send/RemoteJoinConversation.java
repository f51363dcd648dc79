/*
 * Builds a join-conversation request carrying the conversation id and a join type. Both go into
 * inherited fields and are serialized by BaseMsg.joinConversation after the join code is set.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 参与会话请求
 *
 */
public class RemoteJoinConversation extends BaseMsg {

    public RemoteJoinConversation(String converId,int joinConversationType)
    {
        this.converid = converId;
        this.joinConversationType = joinConversationType;
    }
    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteJoinConversation;
        return super.joinConversation();
    }
}
