/*
 * Binds the refresh header of a pull-to-refresh list to its pull states. The constructor finds a
 * text view and an image view inside the header. While the user pulls down and when they release,
 * the code clears the text and loads the refreshrotate drawable into the image through Glide. The
 * refreshing and default states change nothing. setHasMoreStatus separately shows or hides the
 * text and the image from two flags.
 */
package cn.lorrolor.uiview.recyclerview;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bumptech.xnglide.Glide;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

/**
 * @Description:
 * 下拉刷新移动与翻译控件布局实现类  </br>
 */
public class ImplOnPullShowViewListener implements XNPullRecyclerView.OnPullShowViewListener {

    private final TextView tv_loading;
    private final ImageView nt_iv_anim_pull_refresh;
    View mHeaderView;

    /**
     * The header must already hold both ids, because later calls use these views with no null
     * checks.
     */
    public ImplOnPullShowViewListener(XNPullRecyclerView pullRecyclerView) {
        mHeaderView = pullRecyclerView.getRefreshHeaderView();
        nt_iv_anim_pull_refresh = (ImageView) mHeaderView.findViewById(R.id.nt_iv_anim_pull_refresh);
        tv_loading = (TextView) mHeaderView.findViewById(R.id.tv_loadmore);
    }


    /**
     * 下拉刷新刷新文字
     */
    @Override
    public void onPullDownRefreshState(int scrollYY, int headviewHigh, int mTouchSlop) {
        tv_loading.setText("");
        // Glide's IllegalArgumentException is swallowed here, so the pull still goes on; the
        // release-state method makes the same load with no guard.
        try {
            Glide.with(GlobalUtilFactory.appContext).load(R.drawable.refreshrotate).into(nt_iv_anim_pull_refresh);
        }catch (IllegalArgumentException e){
        }

        float v = -((float) scrollYY / headviewHigh);

    }

    /**
     * 松开刷新时变文字
     */
    @Override
    public void onReleaseRefreshState(int scrollYY, int mTouchSlop) {
        tv_loading.setText("");
        Glide.with(GlobalUtilFactory.appContext).load(R.drawable.refreshrotate).into(nt_iv_anim_pull_refresh);

    }

    @Override
    public void onRefreshingState() {
    }

    @Override
    public void onDefaultState() {
    }

    private void loadingStart() {
        // The image's background, not its source, must be an AnimationDrawable, or this cast
        // fails; the same holds for loadingStop.
        AnimationDrawable anim = (AnimationDrawable) nt_iv_anim_pull_refresh.getBackground();
        anim.start();
    }

    private void loadingStop() {
        AnimationDrawable anim = (AnimationDrawable) nt_iv_anim_pull_refresh.getBackground();
        anim.stop();
    }

    /**
     * Each flag pair gives its own result: (true, true) shows both views with the more-info
     * string, (false, true) shows only the image, (true, false) shows only the now-empty text, and
     * (false, false) hides both.
     */
    public void setHasMoreStatus(boolean isShowTextTips, boolean isHasMore) {
        if (isHasMore) {
            if (isShowTextTips) {
                tv_loading.setVisibility(View.VISIBLE);
                nt_iv_anim_pull_refresh.setVisibility(View.VISIBLE);
                tv_loading.setText(mHeaderView.getResources().getString(R.string.xn_sdk_moreinfo));
            } else {
                nt_iv_anim_pull_refresh.setVisibility(View.VISIBLE);
                tv_loading.setVisibility(View.GONE);
            }
        } else {
            if (isShowTextTips) {
                tv_loading.setVisibility(View.VISIBLE);
                nt_iv_anim_pull_refresh.setVisibility(View.GONE);
                tv_loading.setText("");
            } else {
                nt_iv_anim_pull_refresh.setVisibility(View.GONE);
                tv_loading.setVisibility(View.GONE);
            }

        }
    }
}
