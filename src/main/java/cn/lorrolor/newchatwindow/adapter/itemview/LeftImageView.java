/*
 * Agent-side picture row holding one picture view, which PictureBinder sizes and loads.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 图片消息行（客服）：缩略图
 */
public class LeftImageView extends ChatItemView {

    public final ImageView ivPicture;


    public LeftImageView(Context context) {
        super(context, null, SIDE_LEFT);
        ivPicture = new ImageView(context);
        // adjustViewBounds lets the view follow the image's aspect ratio within the limited layout
        // params.
        ivPicture.setAdjustViewBounds(true);
        ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addContent(ivPicture, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }
}
