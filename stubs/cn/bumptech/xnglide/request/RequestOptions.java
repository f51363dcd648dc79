/*
 * Stand-in for the image loader's RequestOptions (package cn.bumptech.xnglide.request), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.request;

/** Options of a load: the error image and centre cropping. */
public class RequestOptions {
    private int errorId;
    private boolean centerCrop;

    /** Drawable resource shown when the load fails (0 = none). */
    public RequestOptions error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    /** Crop the image to the view's shape, keeping its centre. */
    public RequestOptions centerCrop() {
        centerCrop = true;
        return this;
    }

    public int getErrorId() {
        return errorId;
    }

    public boolean isCenterCrop() {
        return centerCrop;
    }
}
