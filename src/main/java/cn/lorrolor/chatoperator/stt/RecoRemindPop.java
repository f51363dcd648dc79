/*
 * Wraps a PopupWindow that shows the nt_pop_reco_remind layout at its natural size. The
 * constructor inflates and configures the window once; show then centers it over a parent view's
 * window, and hide dismisses it.
 */
package cn.lorrolor.chatoperator.stt;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lorrolor.xnchatui.R;

public class RecoRemindPop {

    private final View popLayout;
    private PopupWindow menuWindow;

    public RecoRemindPop(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popLayout = inflater.inflate(R.layout.nt_pop_reco_remind, null);
        initPop();
    }

    private void initPop() {
        menuWindow = new PopupWindow(popLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuWindow.setTouchable(true);
        // Returning false lets every touch go on to the popup's own handling instead of being
        // consumed here.
        menuWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        menuWindow.update();
        menuWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void show(View parent) {
        if (menuWindow != null) {
            // The parent supplies only the window to attach to; the popup is centered in it with
            // no offset.
            menuWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    public void hide() {
        if (menuWindow != null) {
            menuWindow.dismiss();
        }
    }


}
