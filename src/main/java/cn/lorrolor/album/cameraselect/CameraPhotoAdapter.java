/*
 * Binds a list of Image items into grid cells for choosing photos. The item layout comes from
 * here, and getView gets a recycled holder from BaseListAdapter. Each cell gets a selection
 * checkbox, an image loaded through ImageShow and a label that marks GIFs.
 */
package cn.lorrolor.album.cameraselect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lorrolor.album.cameraselect.bean.Image;
import cn.lorrolor.utils.imageutil.ImageShow;

import com.lorrolor.xnchatui.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CameraPhotoAdapter extends BaseListAdapter {

    /**
     * Remembered cell image height, applied to every item's layout params once positive. It starts
     * at 0.
     */
    private int imaViewHeight = 0;

    public CameraPhotoAdapter(Context context) {
        super(context);
    }

    @Override
    public int getItemLayout() {
        return R.layout.nt_item_camera_select;
    }

    @Override
    public View getView(int position, View convertView, ViewHolder holder) {
        Image image = (Image) getItem(position);
        CheckBox item_checked = (CheckBox) holder.findViewById(R.id.item_checked);
        TextView item_tv_type = (TextView) holder.findViewById(R.id.item_tv_type);
        item_checked.setChecked(image.isChecked);
        // The tag carries the bound Image, so code reading the checkbox can reach its item.
        item_checked.setTag(image);
        ImageView item_img = (ImageView) holder.findViewById(R.id.item_img);
        if (imaViewHeight > 0 && item_img.getHeight() > 0) {
            imaViewHeight = item_img.getHeight();
        }
        if (imaViewHeight > 0) {
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) item_img.getLayoutParams();
            ll.height = imaViewHeight;
            item_img.setLayoutParams(ll);
        }
        // Resets the recycled view to a placeholder before the asynchronous load, so the previous
        // row's picture is not shown.
        item_img.setImageResource(R.drawable.nt_chat_plus_defaut);

        //显示图片
        ImageShow.getInstance(context).DisplayImage(ImageShow.IMAGE_PHOTO, image.path, null, item_img, null, R.drawable.nt_pic_download_default, R.drawable.nt_pic_download_default, true, null);
        // The match is on the path ending and is case-sensitive, so "a.GIF" gets no label.
        if(image.path.endsWith("gif")){
            item_tv_type.setVisibility(View.VISIBLE);
            item_tv_type.setText("动图");
        }else{
            item_tv_type.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Decodes only the bounds to read the image height without loading pixels. It returns true
     * when that height is more than 1.2 times the view's height, e.g. a 500 px view needs over 600
     * px. It returns false if the file is missing.
     */
    private boolean isLongImg(ImageView child, File file) {
        boolean issize = true;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try {
            BitmapFactory.decodeStream(new FileInputStream(file), null, opts);
            issize = (child.getHeight() * 1.2 < opts.outHeight) ? true : false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            issize = false;
        }
        return issize;
    }
}
