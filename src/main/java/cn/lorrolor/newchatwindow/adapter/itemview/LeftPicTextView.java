/*
 * Agent-side picture-and-text row. Three views are stacked in the content area: a text bubble with
 * clickable links, a child container, and a placeholder image. MsgTools fills them through
 * LeftPicTextHolder.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 客服图文混排消息行：{@link #llChild} 由 MsgTools 逐段重建（文字气泡、圆角图片）
 */
public class LeftPicTextView extends ChatItemView {

    public final TextView tvContent;
    public final LinearLayout llChild;
    public final ImageView ivChild;

    public LeftPicTextView(Context context) {
        super(context, null, SIDE_LEFT);
        tvContent = new TextView(context);
        tvContent.setTextColor(0xFF333333);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvContent.setBackgroundResource(R.drawable.nt_chat_item_left_text);
        tvContent.setPadding(dp(10), dp(8), dp(10), dp(8));
        // LinkMovementMethod is what makes the link spans added to the text respond to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        addContent(tvContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Added after the text, so any pieces built into it appear below the bubble.
        llChild = new LinearLayout(context);
        llChild.setOrientation(VERTICAL);
        addContent(llChild, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 只在无图文内容时占位
        ivChild = new ImageView(context);
        // Starts hidden and is added last, below the child container.
        ivChild.setVisibility(GONE);
        addContent(ivChild, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
