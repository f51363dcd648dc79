/*
 * Stand-in for the image loader's Glide (package cn.bumptech.xnglide), which no package registry
 * serves. Written from the callers in cn.lorrolor (ImageShow, BitmapUtil,
 * ImplOnPullShowViewListener); no library code copied.
 */
package cn.bumptech.xnglide;

import android.content.Context;

/** Entry point: Glide.with(context).load(model)... */
public class Glide {
    public static RequestManager with(Context context) {
        // Always the application context; Glide ties an Activity's requests to its lifecycle.
        return new RequestManager(context.getApplicationContext());
    }
}
