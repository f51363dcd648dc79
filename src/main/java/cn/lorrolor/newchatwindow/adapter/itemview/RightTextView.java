/*
 * Builds the visitor text bubble: a vertical XNLongClickLinearLayout holds the message text on top
 * and an optional image below it, and the bubble goes into the row through addContent. The
 * one-argument constructor delegates to the two-argument one, which also accepts XML attributes.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrolor.uiview.XNLongClickLinearLayout;

/**
 * 访客文本消息行：气泡内是文字（{@link #tvContent}），坐席端的图片/文件内容用 {@link #ivChild}
 */
public class RightTextView extends ChatItemView {

    public final XNLongClickLinearLayout llBubble;
    public final TextView tvContent;
    public final ImageView ivChild;

    public RightTextView(Context context) {
        this(context, null);
    }

    public RightTextView(Context context, AttributeSet attrs) {
        super(context, attrs, SIDE_RIGHT);
        llBubble = new XNLongClickLinearLayout(context);
        llBubble.setOrientation(VERTICAL);
        llBubble.setBackgroundDrawable(rightBubbleBackground());
        llBubble.setPadding(dp(10), dp(8), dp(10), dp(8));

        tvContent = new TextView(context);
        tvContent.setTextColor(white());
        tvContent.setLinkTextColor(white());
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Caps the text width at 62% of the screen width. On a 1080-pixel-wide screen that is
        // (int) 669.6 = 669 pixels.
        tvContent.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.62f));
        // Makes link spans in the message tappable; the link colour is white like the text.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        llBubble.addView(tvContent, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ivChild = new ImageView(context);
        ivChild.setAdjustViewBounds(true);
        ivChild.setMaxHeight(dp(160));
        ivChild.setMaxWidth(dp(160));
        // Hidden by default, so a plain text message shows only tvContent. When shown, the image
        // is limited to dp(160) on each side.
        ivChild.setVisibility(GONE);
        llBubble.addView(ivChild, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addContent(llBubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
