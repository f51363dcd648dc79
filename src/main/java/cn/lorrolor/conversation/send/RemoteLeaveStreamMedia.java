/*
 * Builds the leave-stream-media message from the conversation, task, description and time.
 * createMsg4Send sets the message code and then uses the inherited leaveStreamMedia builder.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 离开流媒体（视频）
 */
public class RemoteLeaveStreamMedia extends BaseMsg {

    public RemoteLeaveStreamMedia(String converid, String taskid, String description, long time) {
        this.converid = converid;
        this.taskid = taskid;
        this.description = description;
        this.time = time;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteLeaveStreamMedia;
        return super.leaveStreamMedia();
    }
}
