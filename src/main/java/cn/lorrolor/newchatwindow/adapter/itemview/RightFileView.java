/*
 * Visitor file row: it passes SIDE_RIGHT to FileItemView and adds nothing of its own.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;

/**
 * 文件消息行（访客）
 */
public class RightFileView extends FileItemView {

    public RightFileView(Context context) {
        super(context, SIDE_RIGHT);
    }
}
