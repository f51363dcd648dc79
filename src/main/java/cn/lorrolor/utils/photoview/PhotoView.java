/*
 * An ImageView for viewing a picture full size: the constructor attaches a PhotoViewAttacher,
 * which zooms and pans through the image matrix, and each image setter calls its update, so a new
 * picture is fitted again at scale 1. The tap listener and the scale are passed straight through
 * to the attacher.
 */
package cn.lorrolor.utils.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放的图片控件（看大图），手势由 PhotoViewAttacher 处理
 */
public class PhotoView extends ImageView {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attacher sets ScaleType.MATRIX from its constructor, and the overridden setScaleType
        // below enforces that value.
        attacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    /**
     * 当前缩放倍数（1 为适应控件）
     */
    public float getScale() {
        return attacher.getScale();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // 缩放靠矩阵实现，其它缩放方式会让手势失效
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor can set an image, for example from an android:src attribute,
        // before the attacher exists; the null check in each setter covers that case.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (attacher != null) {
            attacher.update();
        }
    }
}
