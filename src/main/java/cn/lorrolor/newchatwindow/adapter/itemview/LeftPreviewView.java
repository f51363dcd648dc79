/*
 * Agent-side typing-indicator row: one grey text bubble in the content area.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * “对方正在输入”行（消息预测）
 */
public class LeftPreviewView extends ChatItemView {

    public final TextView tvTyping;

    public LeftPreviewView(Context context) {
        super(context, null, SIDE_LEFT);
        tvTyping = newText(0xFF999999, 14);
        tvTyping.setBackgroundResource(R.drawable.nt_chat_item_left_text);
        tvTyping.setPadding(dp(10), dp(8), dp(10), dp(8));
        // The text is set here and again by LeftPreviewHolder.setData, so a reused row always
        // shows it.
        tvTyping.setText(R.string.nt_msg_typing);
        addContent(tvTyping, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
