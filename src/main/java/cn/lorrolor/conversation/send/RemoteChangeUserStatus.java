/*
 * Wraps a user status change as an outgoing message; createMsg4Send sets the status-change code
 * and lets BaseMsg.changeUserStatus build the text.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 修改用户状态请求
 *
 */
public class RemoteChangeUserStatus extends BaseMsg {

    public RemoteChangeUserStatus(int userstatus){

        this.status_user = userstatus;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteChangeUserStatus;
        return super.changeUserStatus();
    }
}
