/*
 * Binds a visitor picture message. It shows the time, avatar and send state, and an upload
 * percentage while sending, then uses PictureBinder with the thumbnail type.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.RightImageView;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.imageutil.ImageShow;

/**
 * 图片消息（访客）
 */
public class RightImageHolder extends BaseHolder {

    private final RightImageView view;

    public RightImageHolder(RightImageView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showVisitorHead(view.ivHead);
        showSendStatus(msg, view.pbSending, view.ivFailed);
        // 上传中显示进度
        if (msg.sendStatus == 0 && msg.progress > 0 && msg.progress < 100) {
            // Visible only for sendStatus 0 with progress from 1 to 99. For example, 30 shows
            // "30%".
            view.tvProgress.setVisibility(android.view.View.VISIBLE);
            view.tvProgress.setText(msg.progress + "%");
        } else {
            // All other cases hide the label, so a recycled row never keeps a stale value.
            view.tvProgress.setVisibility(android.view.View.GONE);
        }
        PictureBinder.bind(msgTools, view.ivPicture, msg, ImageShow.IMAGE_THUMB);
    }
}
