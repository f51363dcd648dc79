/*
 * Agent-side row whose container receives a hyper-media message's WebView.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 客服超媒体消息行（左侧）：{@link #llWebview} 放置消息的 WebView
 */
public class LeftHyperMediaView extends ChatItemView {

    public final LinearLayout llWebview;

    public LeftHyperMediaView(Context context) {
        super(context, null, SIDE_LEFT);
        llWebview = new LinearLayout(context);
        llWebview.setOrientation(VERTICAL);
        // Match-parent width fills the fixed-width left column set up by ChatItemView.
        addContent(llWebview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
