/*
 * Binds a visitor file message. It shows the time and the visitor avatar, shows the sending or
 * failed state, then fills the file card through the shared FileBinder.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.RightFileView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 文件消息（访客）
 */
public class RightFileHolder extends BaseHolder {

    private final RightFileView view;

    public RightFileHolder(RightFileView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showVisitorHead(view.ivHead);
        // showSendStatus toggles the progress spinner and the failed icon from the message's send
        // state.
        showSendStatus(msg, view.pbSending, view.ivFailed);
        FileBinder.bind(msgTools, view.llFile, view.tvFileName, view.tvFileSize, msg);
    }
}
