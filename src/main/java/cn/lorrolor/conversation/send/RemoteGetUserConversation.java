/*
 * Builds the request for a user's current conversations from a target id, using the inherited
 * getuserConversation builder after setting the message code.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 获取用户当前会话列表
 */
public class RemoteGetUserConversation extends BaseMsg {

    public RemoteGetUserConversation(String target) {
        this.target = target;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteGetUserConversation;
        return super.getuserConversation();
    }
}
