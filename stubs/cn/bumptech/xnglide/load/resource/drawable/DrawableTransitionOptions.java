/*
 * Stand-in for the image loader's DrawableTransitionOptions (package cn.bumptech.xnglide.load.resource.drawable), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.load.resource.drawable;

/** How a loaded drawable replaces what the view showed: a cross-fade of a given length. */
public class DrawableTransitionOptions {
    private final int crossFadeMillis;

    private DrawableTransitionOptions(int crossFadeMillis) {
        this.crossFadeMillis = crossFadeMillis;
    }

    public static DrawableTransitionOptions withCrossFade(int durationMillis) {
        return new DrawableTransitionOptions(durationMillis);
    }

    public int getCrossFadeMillis() {
        return crossFadeMillis;
    }
}
