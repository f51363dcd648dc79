/*
 * Binds a visitor short-video message. It shows the time, avatar and send state, loads the first
 * frame, shows the whole seconds of the duration, and on tap asks MsgTools to play the video.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.text.TextUtils;
import android.view.View;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.RightVideoView;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.imageutil.ImageShow;

import com.lorrolor.xnchatui.R;

/**
 * 访客小视频消息：首帧、时长，点击播放
 */
public class RightVideoHolder extends BaseHolder {

    private final RightVideoView view;

    public RightVideoHolder(RightVideoView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, final NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showVisitorHead(view.ivHead);
        showSendStatus(msg, view.pbSending, view.ivFailed);
        // The frame comes from the local picPath, or from the remote thumbUrl, with a default
        // drawable while loading.
        msgTools.loadPicture(ImageShow.IMAGE_THUMB, msg.picPath, msg.thumbUrl, view.ivFrame, R.drawable.nt_pic_download_default);
        // The duration is cut to whole seconds with a trailing double quote, so 12.7 shows 12". A
        // zero or negative duration shows nothing.
        view.tvDuration.setText(msg.duration > 0 ? ((int) msg.duration) + "\"" : "");
        // The listener is replaced on every bind. It captures this bind's final msg, so a recycled
        // row plays the right video.
        view.flVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remote videoUrl is preferred, with sourceUrl as fallback. The local
                // videoPath is always passed alongside it.
                String url = !TextUtils.isEmpty(msg.videoUrl) ? msg.videoUrl : msg.sourceUrl;
                msgTools.playVideo(v.getContext(), url, msg.videoPath);
            }
        });
    }
}
