/*
 * Shows short toasts through one shared instance: every public call funnels into show, which
 * re-posts itself to the main thread when needed, then cancels the toast held in the static
 * current before showing the new one, so rapid calls replace each other instead of queueing.
 */
package cn.lorrolor.utils.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 提示：一次只显示一个Toast（新的替换旧的），可在任意线程调用。
 */
public class ToastUtils {

    private static ToastUtils instance;
    private static Toast current;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ToastUtils() {
    }

    public static synchronized ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    public void showToast(Context context, String text) {
        show(context, text, false);
    }

    public void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        // The string resource is resolved on the caller's thread before show runs; a null context
        // is ignored here, as it is in show.
        show(context, context.getResources().getString(resId), false);
    }

    public void showBottomToast(Context context, String text) {
        show(context, text, true);
    }

    private static void show(final Context context, final String text, final boolean bottom) {
        if (context == null || text == null) {
            return;
        }
        // Toasts are built, cancelled and shown on the main looper only; from any other thread the
        // same arguments are posted there, so the call returns before anything appears.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, bottom);
                }
            });
            return;
        }
        if (current != null) {
            current.cancel();
        }
        // The toast is built with the application context rather than the passed one, so it is
        // tied to no single activity.
        current = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        if (bottom) {
            // The bottom variant places the toast centred horizontally at the bottom edge, lifted
            // 100 px.
            current.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        }
        current.show();
    }
}
