/*
 * Builds the enter-conversation request for one conversation id, using the literal code 3005, and
 * BaseMsg.enterConversation serializes it.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;

/**
 * 服务器会话请求类，用于记录用户和接待组的会话请求
 *
 */
public class RemoteEnterConversation extends BaseMsg {


    public RemoteEnterConversation(String converId)
    {
        this.converid = converId;
    }
    @Override
    public String createMsg4Send(){
        this.m = 3005;
        return super.enterConversation();
    }
}
