/*
 * Shows a centred system notice with links and phone numbers made clickable by MsgTools.matchUrl.
 * A null or empty text after decoding hides the label.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.NSystemMsgView;
import cn.lorrolor.uiview.NPhoneEmoji;
import cn.lorrolor.utils.entity.NMsg;

/**
 * 系统提示（排队、离线、评价、会话结束等），其中的网址和电话可点击
 */
public class NSystemMsgHolder extends BaseHolder {

    private final NSystemMsgView view;

    public NSystemMsgHolder(NSystemMsgView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        // A null content becomes an empty string before NPhoneEmoji.decode, so decode is never
        // called with null.
        String content = msg.msgContent == null ? "" : NPhoneEmoji.decode(msg.msgContent);
        // It must hide here and return early, so that a recycled row never shows a previous
        // notice.
        if (TextUtils.isEmpty(content)) {
            view.tvSystem.setVisibility(View.GONE);
            return;
        }
        // Visibility is restored explicitly, because this row may have been hidden by an earlier
        // empty message.
        view.tvSystem.setVisibility(View.VISIBLE);
        SpannableStringBuilder text = new SpannableStringBuilder(content);
        // matchUrl adds clickable spans to text, scanning content from offset 0. setText comes
        // afterwards so that the spans are shown.
        msgTools.matchUrl(view.tvSystem, text, content, 0);
        view.tvSystem.setText(text);
    }
}
