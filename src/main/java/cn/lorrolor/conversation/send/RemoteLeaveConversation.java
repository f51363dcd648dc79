/*
 * Builds the leave-conversation request. It uses the same BaseMsg.exitORleaveConversation
 * serializer as the exit request and is told apart only by the leave code.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 离开回话基类
 *
 */
public class RemoteLeaveConversation extends BaseMsg {

    public RemoteLeaveConversation(String converId)
    {
        this.converid = converId;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteLeaveConversation;
        return super.exitORleaveConversation();
    }

}
