/*
 * Stand-in for the image loader's RequestListener (package cn.bumptech.xnglide.request), which no package registry serves.
 * Written from the callers in cn.lorrolor (ImageShow, BitmapUtil, ImplOnPullShowViewListener);
 * no library code copied.
 */
package cn.bumptech.xnglide.request;

import cn.bumptech.xnglide.load.DataSource;
import cn.bumptech.xnglide.load.engine.GlideException;
import cn.bumptech.xnglide.request.target.Target;

/** Told on the main thread how a load ended; returning true means the listener has handled the target. */
public interface RequestListener<R> {
    boolean onLoadFailed(GlideException e, Object model, Target<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource,
            boolean isFirstResource);
}
