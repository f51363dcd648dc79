/*
 * Builds in code the shared layout of every chat row: a centred timestamp above one horizontal
 * row. The side value passed to the constructor decides which views exist. Left rows get an avatar
 * and a name column of fixed width. Right rows get a failed icon, a spinner, the content and an
 * avatar. Centre rows get only the full-width content. Views not built for a side stay null, so
 * holders must use only the fields of their side. Subclasses add their message views through
 * addContent, in display order.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lorrolor.uiview.XNCustomImageView;

import com.lorrolor.xnchatui.R;

/**
 * 聊天列表一行的公共骨架：顶部时间，下面一行内容。左侧行（客服、机器人）是 头像 | 名字 + 内容；
 * 右侧行（访客）是 发送失败图标 + 发送中进度 | 内容 | 头像。子类把消息内容放进 {@link #llContent}。
 */
abstract class ChatItemView extends LinearLayout {

    /**
     * Values for the side argument. Any value other than 0 or 2 builds the right-hand layout.
     */
    static final int SIDE_LEFT = 0;
    static final int SIDE_RIGHT = 1;
    static final int SIDE_CENTER = 2;

    /** 时间戳 */
    public final TextView tvTime;
    /** 头像（居中行为 null） */
    public final ImageView ivHead;
    /** 客服名字（仅左侧行） */
    public final TextView tvName;
    /** 内容容器 */
    public final LinearLayout llContent;
    /** 发送中（仅右侧行） */
    public final ProgressBar pbSending;
    /** 发送失败，点击重发（仅右侧行） */
    public final ImageView ivFailed;

    /**
     * attrs may be null for rows built in code, or non-null when inflated from XML.
     */
    ChatItemView(Context context, AttributeSet attrs, int side) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(8);
        // Horizontal padding is 8dp and vertical padding 4dp, since pad / 2 is used for top and
        // bottom.
        setPadding(pad, pad / 2, pad, pad / 2);
        // Rows built in code get RecyclerView layout params at full width and wrap height.
        // Inflated rows keep the params from their XML parent.
        if (attrs == null) {
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        tvTime = new TextView(context);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvTime.setTextColor(0xFF999999);
        tvTime.setGravity(Gravity.CENTER);
        // Starts hidden. The holders' timestamp call decides per position whether it shows.
        tvTime.setVisibility(GONE);
        LayoutParams timeLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLp.bottomMargin = dp(4);
        addView(tvTime, timeLp);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        llContent = new LinearLayout(context);
        llContent.setOrientation(VERTICAL);
        // The left column width is 68% of the screen width. For example, 1080 pixels gives 734.
        int maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.68f);

        // For centre rows, content spans the full width and all side-specific views are set to
        // null.
        if (side == SIDE_CENTER) {
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            llContent.setGravity(Gravity.CENTER_HORIZONTAL);
            row.addView(llContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ivHead = null;
            tvName = null;
            pbSending = null;
            ivFailed = null;
        } else if (side == SIDE_LEFT) {
            row.setGravity(Gravity.START);
            ivHead = new ImageView(context);
            ivHead.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The default agent portrait stays until a holder replaces it.
            ivHead.setImageResource(R.drawable.nt_icon_portait_kefu_default);
            LayoutParams headLp = new LayoutParams(dp(40), dp(40));
            headLp.rightMargin = dp(8);
            row.addView(ivHead, headLp);

            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            tvName = new TextView(context);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvName.setTextColor(0xFF888888);
            // Hidden by default. The holders' name helper decides whether it appears.
            tvName.setVisibility(GONE);
            column.addView(tvName, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            column.addView(llContent, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The column is fixed at maxWidth, not wrap, so left content wraps its lines within
            // 68% of the screen.
            row.addView(column, new LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            pbSending = null;
            ivFailed = null;
        } else {
            row.setGravity(Gravity.END);
            ivFailed = new ImageView(context);
            ivFailed.setImageResource(android.R.drawable.stat_notify_error);
            // INVISIBLE keeps its 22dp slot reserved, so the bubble does not shift when a send
            // fails. The spinner uses GONE instead.
            ivFailed.setVisibility(INVISIBLE);
            LayoutParams failLp = new LayoutParams(dp(22), dp(22));
            failLp.gravity = Gravity.CENTER_VERTICAL;
            failLp.rightMargin = dp(4);
            row.addView(ivFailed, failLp);

            pbSending = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            pbSending.setVisibility(GONE);
            LayoutParams pbLp = new LayoutParams(dp(20), dp(20));
            pbLp.gravity = Gravity.CENTER_VERTICAL;
            pbLp.rightMargin = dp(4);
            row.addView(pbSending, pbLp);

            llContent.setGravity(Gravity.END);
            LayoutParams contentLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Right-side content is added with wrap width and no maxWidth cap, between the status
            // views and the avatar.
            row.addView(llContent, contentLp);
            llContent.setMinimumWidth(0);

            // The visitor avatar uses XNCustomImageView and is exposed through ivHead.
            XNCustomImageView head = new XNCustomImageView(context);
            head.setImageResource(R.drawable.nt_icon_defualt_kef);
            LayoutParams headLp = new LayoutParams(dp(40), dp(40));
            headLp.leftMargin = dp(8);
            row.addView(head, headLp);
            ivHead = head;
            tvName = null;
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates. At density 3, dp(8) is 24.
     */
    final int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** 内容容器中加一个子视图 */
    final void addContent(View child, int width, int height) {
        // Children are stacked vertically in call order, because llContent is vertical.
        llContent.addView(child, new LayoutParams(width, height));
    }

    /** 访客气泡背景（主题蓝） */
    final GradientDrawable rightBubbleBackground() {
        // A new drawable is made for each call, so rows never share one mutable background.
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFF2489FF);
        d.setCornerRadius(dp(6));
        return d;
    }

    /** 普通文字样式 */
    final TextView newText(int color, float sp) {
        // Gives a TextView the given colour and text size in sp, with no padding or background.
        TextView tv = new TextView(getContext());
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return tv;
    }

    static int white() {
        return Color.WHITE;
    }
}
