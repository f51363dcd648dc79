/*
 * Binds an agent mixed picture-and-text message. MsgTools.setTextContent receives the holder
 * itself and fills its public views. Long-press copy is wired on the child container. The agent
 * name is drawn only later, through refreshKFName, which reuses the message saved by setData.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftPicTextView;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 客服图文混排消息
 */
public class LeftPicTextHolder extends BaseHolder {

    /**
     * These views are public because MsgTools.setTextContent gets this holder and writes into them
     * directly.
     */
    public final TextView tvContent;
    public final LinearLayout ll_child;
    public final ImageView iv_child;
    private final LeftPicTextView view;
    /**
     * Saved by setData so that refreshKFName can redraw the name later. It stays null until the
     * first bind.
     */
    private NMsg msg;

    public LeftPicTextHolder(LeftPicTextView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
        tvContent = itemView.tvContent;
        ll_child = itemView.llChild;
        iv_child = itemView.ivChild;
    }

    public void setData(XNPullRecyclerView listView, int position, NMsg msg) {
        this.msg = msg;
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showKefuHead(view.ivHead, msg);
        msgTools.setTextContent(this, msg, msgTools.LEFT_TEXT);
        // With no list view the copy gesture is not wired, but everything else still binds.
        if (listView != null) {
            msgTools.initCopyFunction(listView, ll_child, msgTools.LEFT_TEXT, position, msg);
        }
    }

    /**
     * Call this only after setData, because it reads the saved msg. It redraws just the name,
     * without rebinding the content.
     */
    public void refreshKFName() {
        showKefuName(view.tvName, msg);
    }
}
