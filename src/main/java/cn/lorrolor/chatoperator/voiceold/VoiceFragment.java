/*
 * Hosts a swipe-lockable pager with up to two pages, one for sending voice messages and one for
 * speech recognition, plus a tab TextView for each. refreshVoiceData picks the pages from the
 * conversation manager's voice flags and the speech engine's presence, and it rebuilds them
 * whenever an ObserverTools notification for CHAT_ROBOT_CHANGE arrives. Child pages call
 * startRecorder and stopRecorder through VoicePageScrollListener, which lock swiping and hide the
 * tabs during recording. Tab clicks, page changes and re-showing the fragment all keep the
 * highlighted tab matched to the current page.
 */
package cn.lorrolor.chatoperator.voiceold;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.chatoperator.voice.VoiceMessageFragment;
import cn.lorrolor.chatoperator.wave.VoicePageScrollListener;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.stt.SttProxy;
import cn.lorrolor.uiview.NoScrollViewPager;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.entity.ObMsgBean;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;

/**
 * 语音 Fragment
 * <strong>注意</strong>，必须继承自
 * {@link BaseChatExtensionFragment}
 */
public class VoiceFragment extends BaseChatExtensionFragment implements VoicePageScrollListener,
        View.OnClickListener, ViewPager.OnPageChangeListener, ObserverTools.OnObserverToolListener {

    private NoScrollViewPager voicePager;
    private VoicePagerAdapter voicePagerAdapter;
    //页面列表
    private ArrayList<Fragment> fragments;
    //发送语音
    private VoiceMessageFragment voiceMessageFragment;
    private TextView voiceMessageTv;
    //语音识别
    private VoiceRecoFragment voiceRecoFragment;
    private TextView voiceRecoTv;

    /**
     * 返回固定高度
     */
    @Override
    public float getContainerHeight() {
        // The container height is fixed whatever pages are shown.
        return 235;
    }


    @Override
    protected void initCustomData(Bundle savedInstanceState) {

    }

    /**
     * ViewPager+指示器
     */
    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData and refreshVoiceData use voicePager and both tabs, so this inflation must
        // happen before them.
        View view = inflater.inflate(R.layout.nt_fragment_voice, container, false);
        voicePager = (NoScrollViewPager) view.findViewById(R.id.nt_voice_pager);
        voiceMessageTv = (TextView) view.findViewById(R.id.nt_tv_voice_message);
        voiceRecoTv = (TextView) view.findViewById(R.id.nt_tv_voice_recognition);
        return view;
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initData() {
        super.initData();
        fragments = new ArrayList<>();
        // Both child pages are created once and receive this fragment as their scroll listener;
        // refreshVoiceData only decides which of them are added.
        voiceMessageFragment = new VoiceMessageFragment(this);
        voiceRecoFragment = new VoiceRecoFragment(this);
        voicePagerAdapter = new VoicePagerAdapter(getChildFragmentManager(), fragments);
        if (voicePager != null) {
            voicePager.setAdapter(voicePagerAdapter);
        }
        ///刷新获取当前模式，fragment
        refreshVoiceData();
        // Registers for robot-change notifications, which reach onNext and rebuild the pages;
        // onDetach deletes this topic's observers.
        ObserverTools.getInstance(ObMsgBean.CHAT_ROBOT_CHANGE).addXNObserver(getContext(), this);

    }

    /**
     * 刷新获取当前模式，fragment
     */
    private void refreshVoiceData() {
        // Clears both the list and the adapter so that a rebuild never keeps pages from the
        // previous mode.
        fragments.clear();
        voicePagerAdapter.clear();
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();

        // Voice sending needs enable_voiceInfo non-zero and waiterType other than 3; when enabled
        // it is always page 0.
        boolean isSender = conversationManager.enable_voiceInfo != 0 && conversationManager.waiterType != 3;
        if (isSender) {
            fragments.add(voiceMessageFragment);
            voiceMessageFragment.setChatArguments(1, null, mEditTextToControl);
        }
        // Recognition needs its flag and a loaded speech engine; it becomes page 1 only when voice
        // sending is also present.
        boolean isDict=conversationManager.enable_voice_recognition != 0 && SttProxy.kernal() != null;
        if (isDict) {
            voiceRecoFragment.setChatArguments(1, null, mEditTextToControl);
            fragments.add(voiceRecoFragment);
        }
        // Setting the offscreen limit to the page count keeps every page alive while its neighbour
        // is shown.
        voicePager.setOffscreenPageLimit(fragments.size());
        // Tabs appear only when both pages exist; with a single page both stay invisible and that
        // page fills the pager.
        voiceMessageTv.setVisibility(isSender && fragments.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        voiceRecoTv.setVisibility(isDict && fragments.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        voicePagerAdapter.setData(fragments);
        // After each rebuild the first page and the voice-message tab are selected.
        selectVoiceMessagTv();
    }

    @Override
    public void startRecorder() {
        setPagerScroll(false);
    }

    @Override
    public void stopRecorder() {
        setPagerScroll(true);
    }

    private void setPagerScroll(boolean isScrols) {
        if (voicePager != null) {
            voicePager.setScroll(isScrols);
        }
        // Unlocking shows both tabs again only when there are two pages; locking always hides
        // them.
        voiceMessageTv.setVisibility(isScrols && fragments.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        voiceRecoTv.setVisibility(isScrols && fragments.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 单击及翻页监听
     */
    @Override
    protected void initListener() {
        voiceMessageTv.setOnClickListener(this);
        voiceRecoTv.setOnClickListener(this);
        voicePager.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.nt_tv_voice_message) {
            selectVoiceMessagTv();
        } else if (id == R.id.nt_tv_voice_recognition) {
            // The recognition tab always goes to index 1, matching the order in which
            // refreshVoiceData adds the pages.
            voicePager.setCurrentItem(1);
            selectRecodeTv();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions map to tabs as 0 to voice message and 1 to recognition; other positions change
        // nothing.
        switch (position) {
            case 0:
                selectVoiceMessagTv();

                break;
            case 1:
                selectRecodeTv();
                break;
        }
    }

    private void selectRecodeTv() {
        voiceRecoTv.setTextColor(getResources().getColor(R.color.xn_sdk_voice_select_tv_color));
        voiceMessageTv.setTextColor(getResources().getColor(R.color.xn_black));
        voicePager.setCurrentItem(1);
    }

    private void selectVoiceMessagTv() {
        voiceMessageTv.setTextColor(getResources().getColor(R.color.xn_sdk_voice_select_tv_color));
        voiceRecoTv.setTextColor(getResources().getColor(R.color.xn_black));
        voicePager.setCurrentItem(0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onNext(int type, Object... objects) throws Exception {
        refreshVoiceData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ObserverTools.getInstance(ObMsgBean.CHAT_ROBOT_CHANGE).deleteObservers();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Skips an empty adapter; otherwise it picks the tab by the current page's type rather
            // than its index.
            if (voicePagerAdapter.getCount() > 0) {
                Fragment fragment = voicePagerAdapter.getItem(voicePager.getCurrentItem());
                if (fragment instanceof VoiceMessageFragment) {
                    selectVoiceMessagTv();
                } else if (fragment instanceof VoiceRecoFragment) {
                    selectRecodeTv();
                }
            }
        }
    }
}
