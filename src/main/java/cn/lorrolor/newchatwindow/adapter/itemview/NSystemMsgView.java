/*
 * Builds the centred system notice row: one small grey text on a rounded light-grey background,
 * exposed as tvSystem for the binder to fill.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 系统提示行（排队、离线、评价、历史等），居中灰底
 */
public class NSystemMsgView extends ChatItemView {

    public final TextView tvSystem;

    public NSystemMsgView(Context context) {
        super(context, null, SIDE_CENTER);
        tvSystem = newText(0xFF666666, 12);
        tvSystem.setGravity(Gravity.CENTER);
        tvSystem.setPadding(dp(10), dp(4), dp(10), dp(4));
        // LinkMovementMethod makes link spans in the notice text respond to taps.
        tvSystem.setMovementMethod(LinkMovementMethod.getInstance());
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFE6E6E6);
        bg.setCornerRadius(dp(4));
        tvSystem.setBackgroundDrawable(bg);
        addContent(tvSystem, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
