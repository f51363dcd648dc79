/*
 * Fills a file message row with a display name and a readable size, and makes the click area open
 * the file's URL in XNExplorerActivity.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNExplorerActivity;
import cn.lorrolor.utils.entity.NMsg;

import com.lorrolor.xnchatui.R;

/**
 * 文件消息：名字、大小；点击在内置浏览器中打开文件地址
 */
final class FileBinder {

    private FileBinder() {
    }

    static void bind(final MsgTools msgTools, View clickArea, TextView tvName, TextView tvSize, final NMsg msg) {
        // The file name falls back to the message text when picName is empty.
        String name = msg.picName;
        if (TextUtils.isEmpty(name)) {
            name = msg.msgContent;
        }
        // The extension is appended only to a name with no dot: report with pdf gives report.pdf,
        // while a.txt stays as it is.
        if (!TextUtils.isEmpty(msg.extension) && name != null && !name.contains(".")) {
            name = name + "." + msg.extension;
        }
        tvName.setText(name);
        tvSize.setText(formatSize(msg.filesize));
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // sourceUrl is preferred and thumbUrl is the fallback; with neither, a toast
                // replaces the launch.
                String url = !TextUtils.isEmpty(msg.sourceUrl) ? msg.sourceUrl : msg.thumbUrl;
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.getInstance().showToast(context, R.string.nt_msg_file_open_failed);
                    return;
                }
                Intent intent = new Intent(context, XNExplorerActivity.class);
                intent.putExtra("urlintextmsg", url);
                context.startActivity(intent);
            }
        });
    }

    /** 字节数显示为 B/KB/MB；不是数字时原样显示 */
    static String formatSize(String size) {
        if (TextUtils.isEmpty(size)) {
            return "";
        }
        try {
            long bytes = Long.parseLong(size.trim());
            if (bytes < 1024) {
                return bytes + "B";
            } else if (bytes < 1024 * 1024) {
                // Locale.US keeps the decimal point whatever the device locale: 1536 gives 1.5KB,
                // 512 gives 512B and 3145728 gives 3.0MB.
                return String.format(java.util.Locale.US, "%.1fKB", bytes / 1024f);
            }
            return String.format(java.util.Locale.US, "%.1fMB", bytes / (1024f * 1024f));
        } catch (NumberFormatException e) {
            // Non-numeric text such as abc is shown unchanged.
            return size;
        }
    }
}
