package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 获取用户信息
 */
public class RemoteGetUser extends BaseMsg {

    @Override
    public String createMsg4Send() {
        // There is no constructor, and m is the only field this class sets.
        this.m = NMsgCode.remoteGetUser;
        // rp and page stay 0 here, so this is the header with an empty body.
        return super.getHistoryMsg();
    }
}
