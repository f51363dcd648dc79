/*
 * Builds, in code, a dark rounded panel with a time line, a volume image and a hint line. It shows
 * the panel as a popup centred over the activity window while recording. Callers drive it through
 * the IVoiceView callbacks. onRecordStart resets and shows it, onVolumeChange picks one of three
 * volume images, onTouchTop and onTouchBottom switch the hint and its background, and onRecordStop
 * dismisses it. The popup takes no touches or focus, so the talk button underneath keeps receiving
 * the gesture.
 */
package cn.lorrolor.chatoperator.voice;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrolor.xnchatui.R;

/**
 * 按住说话时屏幕中央的提示框：麦克风音量、已录时长，手指上滑时提示“松开取消”
 */
public class VoiceRemindPop implements VoiceMsgContract.IVoiceView {

    /**
     * Later frames stand for louder input; onVolumeChange maps the 0..100 range onto these three.
     */
    private static final int[] VOLUME_FRAMES = {
            R.drawable.nt_voice_btn_talking1, R.drawable.nt_voice_btn_talking2, R.drawable.nt_voice_btn_talking3};

    private final Context mContext;
    private final PopupWindow mWindow;
    private final ImageView mIvVolume;
    private final TextView mTvTime;
    private final TextView mTvHint;
    private final GradientDrawable mBackground;

    public VoiceRemindPop(Context context) {
        mContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        // This is 16dp in pixels; at density 2 it is 32px. Image margins and hint padding are
        // fractions of it.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        mBackground = new GradientDrawable();
        mBackground.setCornerRadius(8 * density);
        // An alpha of 0xB3 (179 of 255) gives black at about 70% opacity.
        mBackground.setColor(0xB3000000);
        root.setBackgroundDrawable(mBackground);

        mTvTime = new TextView(context);
        mTvTime.setTextColor(Color.WHITE);
        mTvTime.setTextSize(14);
        root.addView(mTvTime, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mIvVolume = new ImageView(context);
        mIvVolume.setImageResource(VOLUME_FRAMES[0]);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams((int) (80 * density), (int) (80 * density));
        ivLp.topMargin = pad / 2;
        ivLp.bottomMargin = pad / 2;
        root.addView(mIvVolume, ivLp);

        mTvHint = new TextView(context);
        mTvHint.setTextColor(Color.WHITE);
        mTvHint.setTextSize(13);
        mTvHint.setPadding(pad / 4, pad / 8, pad / 4, pad / 8);
        root.addView(mTvHint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Without touch or focus, touches keep reaching the talk button. That lets the finger's
        // move up and back down still be tracked while the popup is up.
        mWindow.setTouchable(false);
        mWindow.setFocusable(false);
    }

    private View anchor() {
        Context c = mContext;
        // Unwraps ContextWrapper layers until an Activity appears, because the popup needs a view
        // from an activity window to anchor on. An application context or a finishing activity
        // gives null, and the popup is not shown.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity && !((Activity) c).isFinishing()) {
            return ((Activity) c).getWindow().getDecorView();
        }
        return null;
    }

    @Override
    public void onRecordStart() {
        mTvTime.setText("0 : 00");
        mIvVolume.setImageResource(VOLUME_FRAMES[0]);
        // Each recording starts in the normal hint state, so a red background left from an earlier
        // move to the top does not carry over.
        onTouchBottom();
        View anchor = anchor();
        // Showing needs the decor view to be attached, which means it has a window token, and a
        // popup that is already showing is not shown again. The try block still catches failures
        // from a window that is going away.
        if (anchor != null && anchor.getWindowToken() != null && !mWindow.isShowing()) {
            try {
                mWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRecordStop() {
        if (mWindow.isShowing()) {
            try {
                // Guarded because dismissing can fail once the host window is gone.
                mWindow.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTouchBottom() {
        mTvHint.setText(R.string.xn_fingerslip_totalk);
        mTvHint.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onTouchTop() {
        mTvHint.setText(R.string.xn_releasetotalk);
        mTvHint.setBackgroundColor(0xFFC0392B);
    }

    @Override
    public void onVolumeChange(int volume) {
        // Integer maths maps volume to a frame. Volume 50 gives 150/100 = 1, the middle frame.
        // Volume 100 gives 3, clamped to 2. Volume 20 gives 0. Negative volumes clamp to 0.
        int index = Math.max(0, Math.min(VOLUME_FRAMES.length - 1, volume * VOLUME_FRAMES.length / 100));
        mIvVolume.setImageResource(VOLUME_FRAMES[index]);
    }

    @Override
    public void onTimeUpdate(int second, String timeText) {
        // Only the preformatted text is shown; the seconds count is not used here.
        mTvTime.setText(timeText);
    }
}
