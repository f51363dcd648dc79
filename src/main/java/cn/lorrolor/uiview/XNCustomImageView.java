/*
 * Clips an ImageView's drawing to an oval or to a rounded rectangle covering its full bounds. The
 * path is rebuilt on every draw, so size changes and the isCircle setting take effect without any
 * extra calls.
 */
package cn.lorrolor.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.lorrolor.utils.common.XNUIUtils;

/**
 * 聊天头像：按 XNUIUtils.isCircle 显示为圆形或圆角方形
 */
public class XNCustomImageView extends ImageView {

    private static final float CORNER_DP = 4f;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public XNCustomImageView(Context context) {
        this(context, null);
    }

    public XNCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        if (XNUIUtils.isCircle(getContext())) {
            clipPath.addOval(bounds, Path.Direction.CW);
        } else {
            // Converts 4 dp to pixels; at density 3 this gives a 12 px corner radius.
            float r = CORNER_DP * getResources().getDisplayMetrics().density;
            clipPath.addRoundRect(bounds, r, r, Path.Direction.CW);
        }
        // Saving before the clip and restoring after it keeps the clip from affecting anything
        // drawn on this canvas later.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
