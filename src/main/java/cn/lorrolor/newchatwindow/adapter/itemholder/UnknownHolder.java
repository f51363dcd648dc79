/*
 * Placeholder row for message types with no dedicated layout. It shows only the timestamp.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.UnknownView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 暂不支持的消息类型
 */
public class UnknownHolder extends BaseHolder {

    private final UnknownView view;

    public UnknownHolder(UnknownView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    /**
     * Only the time is bound. The row's content area is left empty.
     */
    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
    }
}
