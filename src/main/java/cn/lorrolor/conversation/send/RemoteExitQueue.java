/*
 * Builds the leave-queue message by storing headto in the inherited field, setting the message
 * code, and using the inherited exitQueue builder.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 取消排队
 */
public class RemoteExitQueue extends BaseMsg {

    public RemoteExitQueue(int headto) {
        this.headto = headto;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteExitQueue;
        return super.exitQueue();
    }
}
