/*
 * Base for chat row holders. It keeps the shared MsgTools and the row's context, and offers
 * helpers that fill in the agent's avatar and name, hook up the visitor's avatar and show a
 * message's send state. Global settings are fetched from GlobalUtilFactory on each call and may be
 * null, which the avatar and name helpers check.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.uiview.XNCustomImageView;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.entity.NMsg;
import cn.lorrolor.utils.imageutil.ImageShow;

import com.lorrolor.xnchatui.R;

/**
 * 聊天列表各类消息行的基类
 */
public class BaseHolder extends RecyclerView.ViewHolder {

    protected final MsgTools msgTools;
    protected final Context context;

    public BaseHolder(View itemView, MsgTools msgTools) {
        super(itemView);
        this.msgTools = msgTools;
        this.context = itemView.getContext();
    }

    protected GlobalUtil globalUtil() {
        return GlobalUtilFactory.getGlobalUtil();
    }

    /** 客服头像：优先缓存的客服头像，其次消息里的头像地址 */
    protected void showKefuHead(ImageView ivHead, NMsg msg) {
        if (ivHead == null) {
            return;
        }
        GlobalUtil g = globalUtil();
        // The message's own icon URL wins when present. The cached agent bitmap is used only
        // without one, and the default drawable when neither is available or the global util is
        // null.
        if (!TextUtils.isEmpty(msg.userIcon) && g != null) {
            msgTools.loadPicture(ImageShow.IMAGE_ICON, g.picthumbdir, msg.userIcon, ivHead, R.drawable.nt_icon_portait_kefu_default);
        } else if (g != null && g.waiterIcon != null) {
            ivHead.setImageBitmap(g.waiterIcon);
        } else {
            ivHead.setImageResource(R.drawable.nt_icon_portait_kefu_default);
        }
    }

    /** 客服名字：本地设置“显示客服名字”时显示 */
    protected void showKefuName(TextView tvName, NMsg msg) {
        if (tvName == null) {
            return;
        }
        GlobalUtil g = globalUtil();
        // Shown only when the setting is on and the message has a name; otherwise GONE hides any
        // name left from a recycled row.
        if (g != null && g.isShowKFName && msg != null && !TextUtils.isEmpty(msg.userName)) {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(msg.userName);
        } else {
            tvName.setVisibility(View.GONE);
        }
    }

    /** 访客头像 */
    protected void showVisitorHead(ImageView ivHead) {
        // Only an XNCustomImageView gets the click listener; other image views are left as they
        // are.
        if (ivHead instanceof XNCustomImageView) {
            msgTools.setUserIconClickListener((XNCustomImageView) ivHead);
        }
    }

    /** 发送状态：0 发送中，1 成功，2 失败（点击重发） */
    protected void showSendStatus(NMsg msg, ProgressBar pbSending, View ivFailed) {
        if (pbSending != null) {
            // Visible only while sendStatus is 0; the message and both views still go to MsgTools,
            // even when pbSending is null.
            pbSending.setVisibility(msg.sendStatus == 0 ? View.VISIBLE : View.GONE);
        }
        msgTools.showSendStatus(msg, pbSending, ivFailed);
    }
}
