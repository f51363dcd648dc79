/*
 * Shared binder for the picture and animated-image rows. It picks a local file and a remote URL,
 * reads only the local image's size to size the view, and then has MsgTools load the picture and
 * wire the tap that opens the big picture. It holds no state, and the private constructor blocks
 * instances.
 */
package cn.lorrolor.newchatwindow.adapter.itemholder;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.lorrolor.newchatwindow.adapter.MsgTools;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.entity.NMsg;

import com.lorrolor.xnchatui.R;

import java.io.File;

/**
 * 图片类消息（图片、动图）共用的缩略图显示与点击看大图
 */
final class PictureBinder {

    private PictureBinder() {
    }

    static void bind(MsgTools msgTools, ImageView iv, NMsg msg, int imageType) {
        // filePath is used only if it exists on disk. Otherwise thumbPath is used, which may
        // itself be empty.
        String local = !TextUtils.isEmpty(msg.filePath) && new File(msg.filePath).exists() ? msg.filePath : msg.thumbPath;
        // The last local fallback is the global picthumbdir, taken only when both message paths
        // are empty and the global util exists.
        if (TextUtils.isEmpty(local) && GlobalUtilFactory.getGlobalUtil() != null) {
            local = GlobalUtilFactory.getGlobalUtil().picthumbdir;
        }
        // The remote thumbnail is preferred, and sourceUrl is used only when thumbUrl is empty.
        String url = !TextUtils.isEmpty(msg.thumbUrl) ? msg.thumbUrl : msg.sourceUrl;
        // 按本地图片的宽高比限制大小；还没有本地文件时按竖图处理
        int w = 1;
        // If there is no readable local file, w and h stay 1 and 1. A 1:1 ratio is then what goes
        // to limitWidthHeight.
        int h = 1;
        // isFile, not exists, so a directory path such as a folder fallback is skipped and the
        // defaults stay.
        if (!TextUtils.isEmpty(local) && new File(local).isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This decodes only the bounds: outWidth and outHeight are filled and no pixel data is
            // loaded.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(local, o);
            // A failed decode leaves non-positive sizes, which are ignored. An 800x600 file
            // instead passes w=800 and h=600.
            if (o.outWidth > 0 && o.outHeight > 0) {
                w = o.outWidth;
                h = o.outHeight;
            }
        }
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        // limitWidthHeight writes the bounded size into lp. Setting lp back on the view is what
        // makes that size apply.
        msgTools.limitWidthHeight(w, h, lp);
        iv.setLayoutParams(lp);
        msgTools.loadPicture(imageType, local, url, iv, R.drawable.nt_pic_download_default);
        // The tap opens the big picture for this message. It is wired on every bind, so a recycled
        // view gets the current message.
        msgTools.showBigPicture(iv, msg);
    }
}
