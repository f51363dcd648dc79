/*
 * Builds the request for an agent: it only sets the message code and returns the inherited
 * requestChatMsg result.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 请求客服
 */
public class RemoteRequestChat extends BaseMsg {

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteRequestChat;
        return super.requestChatMsg();
    }
}
