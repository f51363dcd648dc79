/*
 * Shows the same voice panel layout as a passive view for a presenter. VoicePresenterImpl is bound
 * to this view and the talk button, then drives the view through IVoiceView callbacks for record
 * start and stop, slide position, volume and elapsed time. This fragment only updates text, the
 * button animation and the wave view. Hiding it asks the presenter to cancel recording, and
 * recycle releases the view from the presenter.
 */
package cn.lorrolor.chatoperator.voice;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.chatoperator.wave.ShellWaveView;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

public class VoiceMsgFragment extends BaseChatExtensionFragment implements VoiceMsgContract.IVoiceView {

    private ImageView mBtnTalk;
    private TextView mTvGuide;
    private TextView mTvTime;
    private ShellWaveView mWv;
    private AnimationDrawable mAnim;

    private VoiceMsgContract.IVoicePresenter mPresenter;



    @Override
    public float getContainerHeight() {
        // Reports 235, while VoiceMessageFragment reports 210 for the same layout.
        return 235;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.nt_chat_operator_fragment_voice, container, false);
        mBtnTalk = (ImageView) layoutView.findViewById(R.id.btn_talk);
        mTvTime = (TextView) layoutView.findViewById(R.id.tv_voice_time);
        mTvGuide = (TextView) layoutView.findViewById(R.id.tv_voice_guide);
        mWv = (ShellWaveView) layoutView.findViewById(R.id.swv);
        return layoutView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mPresenter stays null until this point, which is why the visibility and recycle paths
        // check it.
        mPresenter = new VoicePresenterImpl(getActivity());
        mPresenter.bindView(this, mBtnTalk);
    }

    @Override
    protected void initData() {
        initAnim();
        mTvGuide.setText(R.string.xn_sdk_presstalk);
    }

    @Override
    public void onVisiabilityChanged(boolean visiable) {
        // Becoming visible rebuilds the animation and shows the idle icon. Hiding cancels any
        // recording through the presenter.
        if(visiable) {
            initAnim();
            showAnim(false);
        }
        else {
            if(mPresenter != null) {
                mPresenter.stopRecord(true);
            }
        }
    }

    @Override
    protected void recycle() {
        if(mPresenter != null) {
            mPresenter.releaseView();
        }
    }

    @Override
    public void onRecordStart() {
        mTvGuide.setText(R.string.xn_sdk_loosestop);
        showAnim(true);
    }

    @Override
    public void onRecordStop() {
        mTvGuide.setText(R.string.xn_sdk_presstalk);
        showAnim(false);
        // Clears the time label. onTimeUpdate writes the presenter's preformatted text into it.
        mTvTime.setText("");
    }

    /**
     * 触碰底部点
     */
    @Override
    public void onTouchBottom() {
        mTvGuide.setText(R.string.xn_fingerslip_totalk);
    }

    /**
     * 触碰顶部点
     */
    @Override
    public void onTouchTop() {
        mTvGuide.setText(R.string.xn_releasetotalk);
    }

    @Override
    public void onVolumeChange(final int vol) {
        // Only values 0 to 199 reach the wave view; negative levels from silence are dropped.
        if(mWv != null && vol >= 0 && vol < 200) {
            mWv.input(vol);
        }
    }

    @Override
    public void onTimeUpdate(int second, String time) {
        mTvTime.setText(time);
    }

    private void initAnim() {
        mAnim = new AnimationDrawable();
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking1), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking2), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking3), 500);
        mAnim.setOneShot(false);
    }

    private void showAnim(boolean anim) {
        if(anim) {
            mBtnTalk.setImageDrawable(mAnim);
        }
        else {
            // The idle icon is the first animation frame.
            mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_talking1));
        }
        toggleAnim(anim);
    }

    private void toggleAnim(boolean start) {
        if (mAnim != null) {
            // The isRunning checks make repeated start or stop requests no-ops.
            if(start && !mAnim.isRunning()) {
                mAnim.start();
            }
            else if(!start && mAnim.isRunning()) {
                mAnim.stop();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the looping button animation once the fragment leaves its activity.
        if(mAnim != null) {
            mAnim.stop();
        }
    }
}
