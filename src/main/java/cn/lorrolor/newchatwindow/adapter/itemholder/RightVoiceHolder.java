/*
 * Binds a visitor voice message. It shows the time, avatar and send state, then lets MsgTools size
 * the bubble from the duration and wire tap-to-play.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.RightVoiceView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 语音消息（访客）：时长决定气泡宽度，点击播放
 */
public class RightVoiceHolder extends BaseHolder {

    private final RightVoiceView view;

    public RightVoiceHolder(RightVoiceView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showVisitorHead(view.ivHead);
        showSendStatus(msg, view.pbSending, view.ivFailed);
        // MsgTools sets the length label and the bubble width from the message's duration.
        msgTools.setVoiceLength2UI(view.rlVoice, view.tvVoiceLength, msg);
        // RIGHT_VOICE selects the visitor side for the playback icon on ivVoice.
        msgTools.clickToPlayVoice(msgTools.RIGHT_VOICE, view.rlVoice, view.ivVoice, msg, position);
    }
}
