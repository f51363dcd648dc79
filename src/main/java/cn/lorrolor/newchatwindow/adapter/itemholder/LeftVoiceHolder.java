/*
 * Binds an agent voice message. It shows the time, avatar and name, then lets MsgTools size the
 * bubble from the duration and wire tap-to-play.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftVoiceView;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 语音消息（客服）：时长决定气泡宽度，点击播放
 */
public class LeftVoiceHolder extends BaseHolder {

    private final LeftVoiceView view;

    public LeftVoiceHolder(LeftVoiceView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showKefuHead(view.ivHead, msg);
        showKefuName(view.tvName, msg);
        // The length label and the rlVoice width are both set from msg by MsgTools.
        msgTools.setVoiceLength2UI(view.rlVoice, view.tvVoiceLength, msg);
        // LEFT_VOICE tells the playback helper which side's icon to animate on ivVoice.
        msgTools.clickToPlayVoice(msgTools.LEFT_VOICE, view.rlVoice, view.ivVoice, msg, position);
    }
}
