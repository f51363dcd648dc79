/*
 * Adapter that fills a list or grid view with the chat bar's shortcut icons, one per
 * FunctionSettingsBody. It routes taps to the chat screen through a Handler supplied by its owner.
 * The owner pushes data with setData, the current panel state with resetCheck, and a block flag
 * with onInterceptStatusChanged. getView then draws each icon as selected or not from that state.
 * A tap is matched by the item's function name: emoji, plus and album become ExtensionStatus
 * messages on the handler, and evaluation and any other name go to NewFunctionCallBack.
 */
package cn.lorrolor.chatoperator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.lorrolor.chatoperator.base.IChatOperatorEvent;
import cn.lorrolor.chatoperator.util.SkinnableSelectorBuilder;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.funcplus.NewFunctionCallBack;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

public class ExtensionShortcut extends BaseAdapter implements IChatOperatorEvent, View.OnClickListener {

    private final List<FunctionSettingsBody> mData = new ArrayList<>();

    /**
     * Makes the container visible; it does nothing once no container is held. mHide below is the
     * same with GONE.
     */
    private Runnable mShow = new Runnable() {
        @Override
        public void run() {
            if (mRoot != null) {
                mRoot.setVisibility(View.VISIBLE);
            }
        }
    };

    private Runnable mHide = new Runnable() {
        @Override
        public void run() {
            if (mRoot != null) {
                mRoot.setVisibility(View.GONE);
            }
        }
    };

    private Context mContext;
    private Handler mExtensionHandler;
    private AbsListView mRoot;

    private IChatOperatorEvent.ExtensionStatus mStatus;

    private boolean mInterceptStatus;

    /**
     * The adapter attaches itself to the container here, so the view starts drawing from the list,
     * which is empty until setData is called.
     */
    public ExtensionShortcut(Context cxt, AbsListView container, Handler extensionHandler) {
        this.mContext = cxt;
        this.mRoot = container;
        this.mExtensionHandler = extensionHandler;
        mRoot.setAdapter(this);
    }

    public void onInterceptStatusChanged(boolean intercept) {
        mInterceptStatus = intercept;
    }

    /**
     * Copies the items into this adapter's own list, so later changes to the caller's list are not
     * shown until setData is called again; a null list throws from addAll.
     */
    public void setData(List<FunctionSettingsBody> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Redraws every item so the emoji and album icons pick up the new selected state; for example,
     * EMOJI marks the emoji icon selected and clears the album one.
     */
    public void resetCheck(IChatOperatorEvent.ExtensionStatus newStatus) {
        this.mStatus = newStatus;
        notifyDataSetChanged();
    }

    private void toggleExtensionStatusWithInput(IChatOperatorEvent.ExtensionStatus newStatus) {
        // Puts the requested status in the obj of a message with what 3 to the owner's handler;
        // what the code means is decided by that handler.
        mExtensionHandler.sendMessage(Message.obtain(mExtensionHandler, 3, newStatus));
    }

    private void changeExtension(IChatOperatorEvent.ExtensionStatus newStatus) {
        mExtensionHandler.sendMessage(Message.obtain(mExtensionHandler, 4, newStatus));
    }

    /**
     * The five known style ids each get a selector with their own normal, pressed and selected
     * images. Any other nonzero id is looked up through XNThemeManager. An id of 0 returns null,
     * which leaves the ImageView with no image.
     */
    private Drawable makeSkinnableIcon(@DrawableRes int resId) {
        if (resId == R.drawable.nt_new_chat_album_style) {
            return SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_album_selected).pressed(R.drawable.nt_chat_btn_album_selected).selected(R.drawable.nt_chat_btn_album_none).build();
        } else if (resId == R.drawable.nt_new_chat_camera_style) {
            return SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_camera_selected).pressed(R.drawable.nt_chat_btn_camera_none).selected(R.drawable.nt_chat_btn_camera_none).build();
        } else if (resId == R.drawable.nt_new_chat_emoji_style) {
            return SkinnableSelectorBuilder.normal(R.drawable.nt_chat_shortcut_emoji_normal).pressed(R.drawable.nt_chat_shortcut_emoji_normal).selected(R.drawable.nt_chat_shortcut_emoji_selected).build();
        } else if (resId == R.drawable.nt_new_chat_video_style) {
            return SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_video_selected).pressed(R.drawable.nt_chat_btn_video_none).selected(R.drawable.nt_chat_btn_video_none).build();
        } else if (resId == R.drawable.nt_new_chat_evaluate_style) {
            return SkinnableSelectorBuilder.normal(R.drawable.nt_chat_btn_evaluate_selected).pressed(R.drawable.nt_chat_btn_evaluate_press).selected(R.drawable.nt_chat_btn_evaluate_none).build();
        } else if (resId != 0) {
            return XNThemeManager.getDrawable(resId);
        } else {
            return null;
        }
    }

    private void updateSelectionByStatus(int pos, ImageView iv, FunctionSettingsBody functionSettingsBody) {
        // The tag stores the item so onClick can read back which function was tapped from the view
        // alone.
        iv.setTag(functionSettingsBody);
        iv.setOnClickListener(this);
        iv.setImageDrawable(makeSkinnableIcon(functionSettingsBody.functionIcon));
        if (isEmoji(pos)) {
            iv.setSelected(IChatOperatorEvent.ExtensionStatus.EMOJI.equals(mStatus));
        } else if (isAlbum(pos)) {
            iv.setSelected(IChatOperatorEvent.ExtensionStatus.ALBUM.equals(mStatus));
        } else if (isEvaluation(pos)) {
            // For evaluation, the body's isClickable flag decides two things: a non-clickable item
            // also shows as selected, and it ignores taps.
            iv.setClickable(functionSettingsBody.isClickable);
            iv.setSelected(!functionSettingsBody.isClickable);
        }
    }

    private boolean isEmoji(int pos) {
        // Each name check calls equals on functionName, so every item's functionName must be
        // non-null.
        return getItem(pos).functionName.equals(mContext.getResources().getString(R.string.xn_function_emoji));
    }

    private boolean isAlbum(int pos) {
        NConversationManager currenctConversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        // Counts as album only while a conversation manager exists and is not queuing, so during
        // queuing the album icon skips the ALBUM selected state.
        return getItem(pos).functionName.equals(mContext.getResources().getString(R.string.xn_function_album)) && currenctConversationManager != null && !currenctConversationManager.isQueuing;
    }

    private boolean isEvaluation(int pos) {
        return getItem(pos).functionName.equals(mContext.getResources().getString(R.string.xn_function_evaluate));
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public FunctionSettingsBody getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids; they are not stable across setData calls.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // A recycled row reuses its ViewHolder from the tag, so findViewById runs only when the
        // row is first inflated.
        if (view == null) {
            view = View.inflate(viewGroup.getContext(), R.layout.nt_item_chat_bottom_grid, null);
            vh = new ViewHolder();
            vh.iv = view.findViewById(R.id.iv_item_shortcut);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        updateSelectionByStatus(i, vh.iv, getItem(i));
        return view;
    }

    static class ViewHolder {
        ImageView iv;
    }

    @Override
    public void onClick(View v) {
        NConversationManager currenctConversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        // Taps are dropped when there is no active conversation or while the owner has set the
        // intercept flag.
        if (currenctConversationManager == null || mInterceptStatus) {
            return;
        }
        // Sent before the per-function branch, so the handler gets message 9 on every accepted
        // tap, even when the album tap only shows a toast.
        mExtensionHandler.sendEmptyMessage(9);
        FunctionSettingsBody functionSettingsBody = (FunctionSettingsBody) v.getTag();
        if (functionSettingsBody.functionName.equals(mContext.getResources().getString(R.string.xn_function_emoji))) {
            toggleExtensionStatusWithInput(IChatOperatorEvent.ExtensionStatus.EMOJI);
        } else if (functionSettingsBody.functionName.equals(mContext.getResources().getString(R.string.xn_function_plus))) {
            toggleExtensionStatusWithInput(IChatOperatorEvent.ExtensionStatus.PLUS);
        } else if (functionSettingsBody.functionName.equals(mContext.getResources().getString(R.string.xn_function_album))) {
            // When queuing and waiterType is not 3, the album is refused with a toast. When
            // waiterType is 3, the album still opens during queuing.
            if (currenctConversationManager.isQueuing && NSDKMsgUtils.getInstance().getConversationManager().waiterType != 3) {//处于排队状态
                ToastUtils.getInstance().showToast(mContext, mContext.getResources().getString(R.string.xn_queuing_toast));
            } else {
                toggleExtensionStatusWithInput(IChatOperatorEvent.ExtensionStatus.ALBUM);
            }
        } else if (functionSettingsBody.functionName.equals(mContext.getResources().getString(R.string.xn_function_evaluate))) {
            NewFunctionCallBack.getInstance().lorrolorCallBack(mContext, functionSettingsBody.functionName);
            // Redraws the icons after the callback, so an evaluation item whose isClickable
            // changed shows its new clickable and selected state.
            notifyDataSetChanged();
        } else {
            NewFunctionCallBack.getInstance().lorrolorCallBack(mContext, functionSettingsBody.functionName);
        }
    }

}
