/*
 * Builds the visitor voice row as a mirror of the customer one: the duration text comes first and
 * the voice bubble after it, inside a horizontal line added through addContent. The bubble, the
 * icon and the duration are public final fields for the binding code.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 语音消息行（访客）：气泡 {@link #rlVoice}（宽度随时长）内是播放动画图标，旁边是时长
 */
public class RightVoiceView extends ChatItemView {

    public final RelativeLayout rlVoice;
    public final ImageView ivVoice;
    public final TextView tvVoiceLength;

    public RightVoiceView(Context context) {
        super(context, null, SIDE_RIGHT);
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        rlVoice = new RelativeLayout(context);
        rlVoice.setPadding(dp(10), dp(8), dp(10), dp(8));
        // This minimum width matches the dp(60) width the bubble gets when it is added to the
        // line.
        rlVoice.setMinimumWidth(dp(60));
        ivVoice = new ImageView(context);
        RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(dp(20), dp(20));
        ivLp.addRule(RelativeLayout.CENTER_VERTICAL);
        tvVoiceLength = newText(0xFF999999, 13);
        LinearLayout.LayoutParams lenLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lenLp.leftMargin = dp(6);
        lenLp.rightMargin = dp(6);
        // The background comes from rightBubbleBackground() instead of a drawable resource, unlike
        // the left row.
        rlVoice.setBackgroundDrawable(rightBubbleBackground());
        ivVoice.setImageResource(R.drawable.nt_voice_anim_right_3);
        // Pins the icon to the bubble's right edge; the earlier CENTER_VERTICAL rule still centres
        // it vertically.
        ivLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlVoice.addView(ivVoice, ivLp);
        // The text is added before the bubble, the reverse of LeftVoiceView, so the duration
        // appears to the bubble's left.
        line.addView(tvVoiceLength, lenLp);
        line.addView(rlVoice, new LinearLayout.LayoutParams(dp(60), dp(40)));
        addContent(line, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
