/*
 * Fills the "other side is typing" row. It hides the timestamp, shows the agent icon or a default
 * one, and resets the typing text.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftPreviewView;

import com.lorrolor.xnchatui.R;

/**
 * 消息预测：“对方正在输入”
 */
public class LeftPreviewHolder extends BaseHolder {

    private final LeftPreviewView view;

    public LeftPreviewHolder(LeftPreviewView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData() {
        // A typing hint has no message time, so the timestamp is forced off here.
        view.tvTime.setVisibility(android.view.View.GONE);
        // Falls back to the bundled default agent portrait when the global util is missing or has
        // no waiterIcon bitmap yet.
        if (globalUtil() != null && globalUtil().waiterIcon != null) {
            view.ivHead.setImageBitmap(globalUtil().waiterIcon);
        } else {
            view.ivHead.setImageResource(R.drawable.nt_icon_portait_kefu_default);
        }
        view.tvTyping.setText(R.string.nt_msg_typing);
    }
}
