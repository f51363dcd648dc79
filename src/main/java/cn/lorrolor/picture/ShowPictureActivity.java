/*
 * Full-screen viewer for one picture. The remote source and a local path come from intent extras.
 * When no local path is given but a picture name is, the path is built in the cache directory from
 * the name and extension. ImageShow loads the picture into a zoomable PhotoView, using the
 * download placeholder while it loads and if it fails. A tap closes the screen, and a long press
 * offers to save the remote source.
 */
package cn.lorrolor.picture;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.lorrolor.picture.dialog.SaveImageDialog;
import cn.lorrolor.utils.imageutil.ImageShow;
import cn.lorrolor.utils.photoview.PhotoView;
import cn.lorrolor.utils.photoview.PhotoViewAttacher;

import com.lorrolor.xnchatui.R;

/**
 * 查看单张图片（如客服头像）：可缩放，单击关闭，长按保存
 * <p>
 * extras："picturesource" 原图地址，"picturelocal" 本地缓存路径，"picName"、"pictureextension" 文件名与扩展名
 */
public class ShowPictureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_show_picture);
        final String source = getIntent().getStringExtra("picturesource");
        String local = getIntent().getStringExtra("picturelocal");
        // Example: picName "avatar" with pictureextension "jpg" gives <cacheDir>/avatar.jpg. The
        // extension extra is not checked, so a null extension is appended as it stands.
        if (TextUtils.isEmpty(local) && !TextUtils.isEmpty(getIntent().getStringExtra("picName"))) {
            local = getCacheDir() + "/" + getIntent().getStringExtra("picName") + "." + getIntent().getStringExtra("pictureextension");
        }
        PhotoView photoView = (PhotoView) findViewById(R.id.iv_show_picture);
        ImageShow.getInstance(this).DisplayImage(ImageShow.IMAGE_BIG, local, source, photoView, null,
                R.drawable.nt_pic_download_default, R.drawable.nt_pic_download_default, false, null);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(source)) {
                    new SaveImageDialog(ShowPictureActivity.this, source).show();
                }
                // The long press is reported as handled even when there is no source and no dialog
                // appears.
                return true;
            }
        });
    }
}
