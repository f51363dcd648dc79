/*
 * Builds the visitor image row: a wrap-content picture view, then a progress text below it in the
 * row, both added through addContent.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 图片消息行（访客）：缩略图，上传进度
 */
public class RightImageView extends ChatItemView {

    public final ImageView ivPicture;
    /** 上传进度 */
    public final TextView tvProgress;

    public RightImageView(Context context) {
        super(context, null, SIDE_RIGHT);
        ivPicture = new ImageView(context);
        // adjustViewBounds with FIT_CENTER keeps the picture's aspect ratio inside the
        // wrap_content bounds.
        ivPicture.setAdjustViewBounds(true);
        ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addContent(ivPicture, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvProgress = newText(0xFF999999, 12);
        // Starts as GONE, so the row shows only the picture until the progress text is made
        // visible.
        tvProgress.setVisibility(GONE);
        addContent(tvProgress, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
