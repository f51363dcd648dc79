/*
 * Base for file message rows, built on either side. It builds one card with a file icon next to a
 * column holding the file name above the size, and adds it as the row's content. Subclasses choose
 * only the side.
 */
package cn.lorrolor.newchatwindow.adapter.itemview;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 文件消息行（客服在左，访客在右）：文件图标、文件名、大小
 */
public abstract class FileItemView extends ChatItemView {

    public final LinearLayout llFile;
    public final ImageView ivFileIcon;
    public final TextView tvFileName;
    public final TextView tvFileSize;

    FileItemView(Context context, int side) {
        super(context, null, side);
        llFile = new LinearLayout(context);
        llFile.setOrientation(HORIZONTAL);
        llFile.setGravity(Gravity.CENTER_VERTICAL);
        // Both sides use the same left-text bubble background.
        llFile.setBackgroundResource(R.drawable.nt_chat_item_left_text);
        llFile.setPadding(dp(10), dp(8), dp(10), dp(8));
        ivFileIcon = new ImageView(context);
        ivFileIcon.setImageResource(R.drawable.nt_img_file);
        llFile.addView(ivFileIcon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setPadding(dp(8), 0, 0, 0);
        tvFileName = newText(0xFF333333, 14);
        // The name is limited to 170dp on one line and ellipsized in the middle, so the start and
        // the file extension both stay visible.
        tvFileName.setMaxWidth(dp(170));
        tvFileName.setSingleLine(true);
        tvFileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tvFileSize = newText(0xFF999999, 12);
        column.addView(tvFileName);
        column.addView(tvFileSize);
        llFile.addView(column);
        // The card wraps its content, so short names give a narrow card.
        addContent(llFile, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
