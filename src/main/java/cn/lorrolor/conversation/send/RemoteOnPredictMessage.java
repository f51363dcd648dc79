/*
 * Sends typed text as an input-prediction message: the text goes into the inherited message field,
 * and BaseMsg.predictMsg serializes it.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 输入预测消息类
 *
 */
public class RemoteOnPredictMessage extends BaseMsg {
    public RemoteOnPredictMessage(String msg){
        this.message = msg;
    }
    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteOnPredictMessage;
        return super.predictMsg();
    }
}
