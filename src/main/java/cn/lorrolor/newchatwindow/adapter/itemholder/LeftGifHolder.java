/*
 * Binds an agent animated-image message to a LeftGifView row. It shows the time, avatar and name,
 * then uses PictureBinder for sizing, loading and the tap that opens the big picture.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.newchatwindow.adapter.itemview.LeftGifView;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.imageutil.ImageShow;

/**
 * 动图消息（客服）
 */
public class LeftGifHolder extends BaseHolder {

    private final LeftGifView view;

    public LeftGifHolder(LeftGifView itemView, MsgTools msgTools) {
        super(itemView, msgTools);
        view = itemView;
    }

    public void setData(int position, NMsg msg) {
        msgTools.initTimeStampShow(view.tvTime, msg, position);
        showKefuHead(view.ivHead, msg);
        showKefuName(view.tvName, msg);
        // Same flow as the plain image row, but ImageShow.IMAGE_GIF is the type handed on to
        // MsgTools.loadPicture.
        PictureBinder.bind(msgTools, view.ivPicture, msg, ImageShow.IMAGE_GIF);
    }
}
