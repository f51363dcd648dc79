/*
 * Stand-in for the image loader's Target (package cn.bumptech.xnglide.request.target), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.request.target;

import android.graphics.drawable.Drawable;

/** What a load delivers its result to. */
public interface Target<R> {
    /** Load at the original size. */
    int SIZE_ORIGINAL = Integer.MIN_VALUE;

    void onResourceReady(R resource);

    void onLoadFailed(Drawable errorDrawable);
}
