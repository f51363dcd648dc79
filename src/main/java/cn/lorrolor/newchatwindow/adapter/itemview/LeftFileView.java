/*
 * Agent-side file row; it only fixes the side to left.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;

/**
 * 文件消息行（客服）
 */
public class LeftFileView extends FileItemView {

    public LeftFileView(Context context) {
        super(context, SIDE_LEFT);
    }
}
