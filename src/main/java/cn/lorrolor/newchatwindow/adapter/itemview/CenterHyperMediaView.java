/*
 * Full-width centred row whose container holds a hyper-media message's WebView.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 超媒体消息行（居中，整行宽）：{@link #llCenterWebview} 放置消息的 WebView
 */
public class CenterHyperMediaView extends ChatItemView {

    public final LinearLayout llCenterWebview;

    public CenterHyperMediaView(Context context) {
        // SIDE_CENTER builds no avatar, name or send-status views, so those fields are null on
        // this row.
        super(context, null, SIDE_CENTER);
        llCenterWebview = new LinearLayout(context);
        llCenterWebview.setOrientation(VERTICAL);
        addContent(llCenterWebview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
