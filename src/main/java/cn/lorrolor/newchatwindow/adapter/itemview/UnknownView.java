/*
 * Builds a centred placeholder row for message types that have no dedicated view. Its text is set
 * once here to nt_msg_unsupported, so the binder has nothing to fill.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 暂不支持的消息类型
 */
public class UnknownView extends ChatItemView {

    public final TextView tvContent;

    public UnknownView(Context context) {
        super(context, null, SIDE_CENTER);
        tvContent = newText(0xFF999999, 12);
        tvContent.setGravity(Gravity.CENTER);
        tvContent.setText(R.string.nt_msg_unsupported);
        addContent(tvContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
