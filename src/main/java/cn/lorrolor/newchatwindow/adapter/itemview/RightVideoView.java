/*
 * Builds the visitor short-video row as a fixed-size black FrameLayout. The first-frame image
 * fills it, a play icon sits in the centre, and the duration text sits in the bottom-end corner.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 访客小视频消息行：首帧、播放标记、时长
 */
public class RightVideoView extends ChatItemView {

    public final FrameLayout flVideo;
    public final ImageView ivFrame;
    public final ImageView ivPlay;
    public final TextView tvDuration;

    public RightVideoView(Context context) {
        super(context, null, SIDE_RIGHT);
        flVideo = new FrameLayout(context);
        flVideo.setBackgroundColor(Color.BLACK);
        ivFrame = new ImageView(context);
        ivFrame.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The frame fills the whole box, and CENTER_CROP trims it to that shape instead of
        // letterboxing it.
        flVideo.addView(ivFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ivPlay = new ImageView(context);
        ivPlay.setImageResource(android.R.drawable.ic_media_play);
        // Added after ivFrame, so FrameLayout draws the play icon on top of the frame.
        flVideo.addView(ivPlay, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        tvDuration = newText(Color.WHITE, 12);
        // Bottom|END anchors the duration at the trailing bottom corner, and the margins keep it
        // off the edges.
        FrameLayout.LayoutParams durLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        durLp.rightMargin = dp(6);
        durLp.bottomMargin = dp(4);
        flVideo.addView(tvDuration, durLp);
        // The box is a fixed dp(120) by dp(160), unlike the wrap_content rows, so every video row
        // has the same size.
        addContent(flVideo, dp(120), dp(160));
    }
}
