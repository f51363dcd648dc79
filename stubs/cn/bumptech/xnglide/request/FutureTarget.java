/*
 * Stand-in for the image loader's FutureTarget (package cn.bumptech.xnglide.request), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.request;

import java.util.concurrent.Future;

import cn.bumptech.xnglide.request.target.Target;

/** A target whose result is waited for with get(). */
public interface FutureTarget<R> extends Future<R>, Target<R> {
}
