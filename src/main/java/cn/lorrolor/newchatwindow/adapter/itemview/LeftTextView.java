/*
 * Agent or robot text row. One long-press bubble holds the text view and, below it, a hidden
 * container with one image. Rows can be built in code or inflated with attributes. ChatItemView
 * supplies the avatar, name and time. The bubble is the row's only content child, and it is what
 * the copy gesture and the fly-in animation act on.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorrolor.uiview.RobotTextView;
import cn.lorrolor.uiview.XNLongClickLinearLayout;

import com.lorrolor.xnchatui.R;

/**
 * 客服/机器人文本消息行：气泡内是文字（{@link #tvContent}）和图片区（{@link #llChild} 内的 {@link #ivChild}）
 */
public class LeftTextView extends ChatItemView {

    /** 气泡，长按复制 */
    public final XNLongClickLinearLayout llBubble;
    public final TextView tvContent;
    public final LinearLayout llChild;
    public final ImageView ivChild;

    public LeftTextView(Context context) {
        // Building in code passes null attributes, which makes ChatItemView give the row
        // RecyclerView layout params.
        this(context, null);
    }

    /**
     * This constructor is used for XML inflation, where the parent supplies the layout params.
     */
    public LeftTextView(Context context, AttributeSet attrs) {
        super(context, attrs, SIDE_LEFT);
        // XNLongClickLinearLayout is the target of the holder's copy wiring and the bubble
        // animation.
        llBubble = new XNLongClickLinearLayout(context);
        llBubble.setOrientation(VERTICAL);
        llBubble.setBackgroundResource(R.drawable.nt_chat_item_left_text);
        llBubble.setPadding(dp(10), dp(8), dp(10), dp(8));

        // A RobotTextView serves as the text view, styled like the other text bubbles.
        tvContent = new RobotTextView(context);
        tvContent.setTextColor(0xFF333333);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Without this movement method, link spans in the text would not respond to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        llBubble.addView(tvContent, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        llChild = new LinearLayout(context);
        llChild.setOrientation(VERTICAL);
        // Hidden until MsgTools shows it for messages that carry an image.
        llChild.setVisibility(GONE);
        ivChild = new ImageView(context);
        ivChild.setAdjustViewBounds(true);
        // With adjustViewBounds, the image keeps its aspect ratio up to 160dp high, aligned to the
        // top-left.
        ivChild.setMaxHeight(dp(160));
        ivChild.setScaleType(ImageView.ScaleType.FIT_START);
        llChild.addView(ivChild, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        llBubble.addView(llChild, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The bubble is the only child of llContent, so the copy gesture and the animation cover
        // both the text and the image.
        addContent(llBubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
