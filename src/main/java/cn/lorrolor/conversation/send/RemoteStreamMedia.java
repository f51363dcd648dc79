/*
 * Builds the start-stream-media request from the conversation, task, task type and description.
 * createMsg4Send sets the message code and then uses the inherited streamMedia builder.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 发起流媒体（视频）请求
 */
public class RemoteStreamMedia extends BaseMsg {

    public RemoteStreamMedia(String converid, String taskid, int tasktype, String description) {
        this.converid = converid;
        this.taskid = taskid;
        this.tasktype = tasktype;
        this.description = description;
    }

    @Override
    public String createMsg4Send() {
        this.m = NMsgCode.remoteStreamMedia;
        return super.streamMedia();
    }
}
