/*
 * Binds an agent file message to a LeftFileView row. It sets the timestamp, the agent avatar and
 * the agent name, then hands the file card views to the shared FileBinder.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftFileView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 文件消息（客服）
 */
public class LeftFileHolder extends BaseHolder {

    /**
     * This is a typed reference to the same row passed to super, so fields such as tvTime and
     * llFile are reached without casts.
     */
    private final LeftFileView view;

    public LeftFileHolder(LeftFileView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    /**
     * The timestamp call gets the position as well as the message, because MsgTools decides
     * whether this row shows a time.
     */
    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showKefuHead(view.ivHead, msg);
        showKefuName(view.tvName, msg);
        FileBinder.bind(msgTools, view.llFile, view.tvFileName, view.tvFileSize, msg);
    }
}
