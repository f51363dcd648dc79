/*
 * Binds an agent or robot text message. MsgTools.setTextContent fills the public views, copy is
 * wired on the bubble, and a one-shot fly-in animation may play. setLeftBubble must come before
 * setData for the animation to run, and refreshKFName redraws the name from the message stored by
 * setData.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.bubble.BubbleTool;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftTextView;
import cn.lorrolor.uiview.recyclerview.XNPullRecyclerView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 客服/机器人文本消息
 */
public class LeftTextHolder extends BaseHolder {

    /**
     * These are public because MsgTools.setTextContent receives this holder and writes the text
     * and child image into them.
     */
    public final TextView tvContent;
    public final LinearLayout ll_child;
    public final ImageView iv_child;
    private final LeftTextView view;
    private NMsg msg;
    /**
     * This flag is set by setLeftBubble and cleared at the end of each setData call, so the
     * animation plays at most once per flag set.
     */
    private boolean playBubble;

    public LeftTextHolder(LeftTextView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
        tvContent = itemView.tvContent;
        ll_child = itemView.llChild;
        iv_child = itemView.ivChild;
    }

    /**
     * @param bubble   窗口上的气泡模板（飞入动画直接作用在本行的气泡上）
     * @param isNewMsg 新消息：绑定后播放飞入动画
     */
    public void setLeftBubble(LeftTextView bubble, boolean isNewMsg) {
        // Only the flag is stored. The animation itself runs in the next setData call.
        playBubble = isNewMsg;
    }

    public void setData(XNPullRecyclerView listView, int position, NMsg msg) {
        this.msg = msg;
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showKefuHead(view.ivHead, msg);
        msgTools.setTextContent(this, msg, msgTools.LEFT_TEXT);
        if (listView != null) {
            // Copy is attached to the whole bubble here, whereas the picture-text row attaches it
            // to ll_child.
            msgTools.initCopyFunction(listView, view.llBubble, msgTools.LEFT_TEXT, position, msg);
        }
        BubbleTool bubbleTool = msgTools.getBubbleTool();
        if (playBubble && bubbleTool != null) {
            // false marks the left side for BubbleTool.playIn. The message id goes along with it.
            bubbleTool.playIn(view.llBubble, false, msg.msgID);
        }
        // Reset unconditionally, so a later rebind of this recycled row does not replay the
        // animation unless setLeftBubble is called again.
        playBubble = false;
    }

    /**
     * Requires a prior setData call, since it uses the message stored there.
     */
    public void refreshKFName() {
        showKefuName(view.tvName, msg);
    }
}
