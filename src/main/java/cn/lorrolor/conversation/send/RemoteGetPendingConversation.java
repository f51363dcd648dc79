/*
 * Requests one page of accepted conversations with unread counts; rp and page are passed to
 * BaseMsg.ntGetPengdingConversation.
 */
package cn.lorrolor.conversation.send;

import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.conversation.msgutil.NMsgCode;

/**
 * 获取已接入对话含未读数
 *
 */
public class RemoteGetPendingConversation extends BaseMsg {

    /**	rp 数据*/
    int rp;
    /**	page 数据*/
    int page;
    public RemoteGetPendingConversation(int rp,int page)
    {
        this.rp  = rp;
        this.page = page;
    }

    @Override
    public String createMsg4Send(){
        this.m = NMsgCode.remoteGetPendingConversation;
        // A zero rp or page yields an empty string, although m has already been set.
        if( 0==rp || 0== page) return "";
        return super.ntGetPengdingConversation(rp, page);
    }
}
