/*
 * Wraps View.postOnAnimation behind an API 16 target, running the action on the next animation
 * frame.
 */
package cn.lorrolor.utils.photoview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {
    public static void postOnAnimation(View view,
            Runnable action) {
        view.postOnAnimation(action);
    }
}
