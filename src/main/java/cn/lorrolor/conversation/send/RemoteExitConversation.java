/*
 * Builds the exit-conversation request for a conversation id. It shares
 * BaseMsg.exitORleaveConversation with the leave request and differs only in the code set here.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 退出会话接口
 */
public class RemoteExitConversation extends BaseMsg
{
    public RemoteExitConversation(String converId){
        this.converid = converId;
    }
    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteExitConversation;
        return super.exitORleaveConversation();
    }
}
