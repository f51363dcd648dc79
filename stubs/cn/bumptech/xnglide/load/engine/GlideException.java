/*
 * Stand-in for the image loader's GlideException (package cn.bumptech.xnglide.load.engine), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.load.engine;

/** Why a load failed. */
public class GlideException extends Exception {
    public GlideException(String message) {
        super(message);
    }

    public GlideException(String message, Throwable cause) {
        super(message, cause);
    }
}
