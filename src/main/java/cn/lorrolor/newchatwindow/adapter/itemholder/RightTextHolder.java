/*
 * Binds a visitor text message. MsgTools.setTextContent fills the public views, send state and
 * copy are wired, and a one-shot fly-in animation may play. refreshStatus updates only the spinner
 * and the failed icon, without rebinding. setRightBubble must be called before setData for the
 * animation to run.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.bubble.BubbleTool;
import cn.lorrolor.newchatwindow.adapter.itemview.RightTextView;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 访客文本消息
 */
public class RightTextHolder extends BaseHolder {

    /**
     * These are public because MsgTools.setTextContent receives this holder and writes the text
     * and image into them.
     */
    public final TextView sdk_tvContent;
    public final ImageView iv_child;
    private final RightTextView view;
    /**
     * Set by setRightBubble and cleared at the end of every setData call, so the animation plays
     * once per flag set.
     */
    private boolean playBubble;

    public RightTextHolder(RightTextView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
        sdk_tvContent = itemView.tvContent;
        iv_child = itemView.ivChild;
    }

    /** 只刷新发送状态 */
    public void refreshStatus(NMsg msg) {
        showSendStatus(msg, view.pbSending, view.ivFailed);
    }

    /**
     * @param bubble   窗口上的气泡模板（飞入动画直接作用在本行的气泡上）
     * @param isNewMsg 新消息：绑定后播放飞入动画
     */
    public void setRightBubble(RightTextView bubble, boolean isNewMsg) {
        // Only the flag is stored. The animation runs in the next setData call.
        playBubble = isNewMsg;
    }

    public void setData(XNPullRecyclerView listView, int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showVisitorHead(view.ivHead);
        msgTools.setTextContent(this, msg, msgTools.RIGHT_TEXT);
        // The send status is set after the text content, so the spinner and the failed icon
        // reflect this message.
        showSendStatus(msg, view.pbSending, view.ivFailed);
        if (listView != null) {
            msgTools.initCopyFunction(listView, view.llBubble, msgTools.RIGHT_TEXT, position, msg);
        }
        BubbleTool bubbleTool = msgTools.getBubbleTool();
        if (playBubble && bubbleTool != null) {
            // true marks the right side for BubbleTool.playIn, where the agent row passes false.
            bubbleTool.playIn(view.llBubble, true, msg.msgID);
        }
        // Reset unconditionally, so a later rebind of the recycled row does not animate again.
        playBubble = false;
    }
}
