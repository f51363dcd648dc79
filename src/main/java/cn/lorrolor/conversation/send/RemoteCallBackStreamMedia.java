/*
 * Builds the reply to a stream-media request. The constructor fills inherited BaseMsg fields, and
 * createMsg4Send sets the message code before using the inherited callBackStreamMedia builder.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 回应流媒体（视频）请求
 */
public class RemoteCallBackStreamMedia extends BaseMsg {

    public RemoteCallBackStreamMedia(String converid, String taskid, int operation, String description) {
        this.converid = converid;
        this.taskid = taskid;
        this.operation = operation;
        this.description = description;
    }

    @Override
    public String createMsg4Send() {
        // m is assigned first so it is in place when the inherited builder runs.
        this.m = NMsgCode.remoteCallBackStreamMedia;
        return super.callBackStreamMedia();
    }
}
