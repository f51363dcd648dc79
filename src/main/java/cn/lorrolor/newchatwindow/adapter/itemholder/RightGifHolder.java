/*
 * Binds a visitor animated-image message. It shows the time, avatar and send state, plus a
 * percentage label while the upload runs, then uses PictureBinder for the picture.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.RightGifView;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.imageutil.ImageShow;

/**
 * 动图消息（访客）
 */
public class RightGifHolder extends BaseHolder {

    private final RightGifView view;

    public RightGifHolder(RightGifView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showVisitorHead(view.ivHead);
        showSendStatus(msg, view.pbSending, view.ivFailed);
        // 上传中显示进度
        if (msg.sendStatus == 0 && msg.progress > 0 && msg.progress < 100) {
            // Shown only when sendStatus is 0 and progress lies strictly between 0 and 100. For
            // example, progress 45 shows "45%".
            view.tvProgress.setVisibility(android.view.View.VISIBLE);
            view.tvProgress.setText(msg.progress + "%");
        } else {
            // Progress 0 or 100, or any other sendStatus, lands here. This clears a recycled row's
            // old percentage.
            view.tvProgress.setVisibility(android.view.View.GONE);
        }
        PictureBinder.bind(msgTools, view.ivPicture, msg, ImageShow.IMAGE_GIF);
    }
}
