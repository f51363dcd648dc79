package cn.lorrolor.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.lorrolor.utils.common.XNUIUtils;

/**
 * 头像：按 {@link XNUIUtils#isCircle(Context)} 画成圆形或圆角方形
 */
public class XNCustomImageView extends AppCompatImageView {

    private final Path mClip = new Path();
    private final RectF mRect = new RectF();

    public XNCustomImageView(Context context) {
        this(context, null);
    }

    public XNCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mRect.set(0, 0, w, h);
        mClip.reset();
        float radius = XNUIUtils.isCircle(getContext()) ? Math.min(w, h) / 2f : 4 * getResources().getDisplayMetrics().density;
        mClip.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
