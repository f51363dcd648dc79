/*
 * Runs a tap-to-talk speech recognition panel: tapping the talk button toggles SttProxy listening,
 * partial results from onResult are joined into resultStr while isRecode is true, and
 * onEndOfSpeech either sends that text as a chat message or leaves it in the controlled input box,
 * depending on the conversation manager's voice_recognition_position. initData must run first,
 * because it checks permissions, attaches the click listener and initializes the engine with this
 * fragment as its view. Volume callbacks feed the ShellWaveView, and the button swaps between a
 * static image and a looping frame animation held in mAnim. Listening is stopped when the fragment
 * is hidden or an observer message arrives, and the engine is destroyed in onDestroyView.
 */
package cn.lorrolor.chatoperator.voiceold;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.chatoperator.stt.RecoRemindPop;
import cn.lorrolor.chatoperator.util.PermissionUtil;
import cn.lorrolor.chatoperator.voice.VoiceModelImpl;
import cn.lorrolor.chatoperator.wave.ShellWaveView;
import cn.lorrolor.chatoperator.wave.VoicePageScrollListener;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.stt.ISttView;
import cn.lorrolor.stt.SttProxy;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNThemeManager;
import cn.lorrolor.utils.entity.ObMsgBean;

import com.lorrolor.xnchatui.R;

public class VoiceRecoFragment extends BaseChatExtensionFragment implements ISttView, VoiceModelImpl.RecordListener, View.OnClickListener,ObserverTools.OnObserverToolListener {

    private VoicePageScrollListener voicePageScrollListener = null;
    /**
     * Error code that onError treats as "nothing was said" and reports in black, rather than as a
     * red failure.
     */
    private final static int NO_SPEAK_CODE = 10118;
    private ImageView mBtnTalk;
    private AnimationDrawable mAnim;
    private ShellWaveView mWv;
    private boolean mPermissionGranted;
    private TextView mTvGuide;
    /**
     * Toggled by each connected tap in onClick and cleared in onEndOfSpeech; onResult ignores text
     * while it is false.
     */
    private boolean isRecode;
    // 识别出来的结果字符串
    private String resultStr = "";
    // 语音识别提示
    private RecoRemindPop recoRemindPop;

    /**
     * Bound to the main looper so that animation and wave updates posted from the recording
     * callbacks run on the UI thread.
     */
    private Handler mTimerHandler = new Handler(Looper.getMainLooper());

    public VoiceRecoFragment() {
    }

    public VoiceRecoFragment(VoicePageScrollListener voicePageScrollListener) {
        this.voicePageScrollListener = voicePageScrollListener;
    }


    /**
     * 返回容器的高度
     */
    @Override
    public float getContainerHeight() {
        return 210;
    }

    @Override
    protected void initCustomData(Bundle savedInstanceState) {
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nt_chat_operator_fragment_voice, container, false);
        mBtnTalk = view.findViewById(R.id.btn_talk);
        mTvGuide = view.findViewById(R.id.tv_voice_guide);
        mWv = view.findViewById(R.id.swv);
        recoRemindPop = new RecoRemindPop(getContext());
        return view;
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        checkPermission();
        initBtnVoice();
        mTvGuide.setText(R.string.xn_sdk_voice_start_recode);
        if (GlobalUtilFactory.getGlobalUtil() != null) {
            // The engine gets this fragment as its view, so the ISttView callbacks below receive
            // its volume, result, end and error events.
            SttProxy.kernal().init(getContext(), GlobalUtilFactory.getGlobalUtil().xfyunAppKey, this);
            // Registers for the CHAT_VOICE_RECO channel; every message on it reaches onNext, and
            // onDestroyView removes the observers again.
            ObserverTools.getInstance(ObMsgBean.CHAT_VOICE_RECO).addXNObserver(getContext(),this);
        }
    }

    @Override
    public void onResume() {
        // Resets the button to its idle image and rebuilds mAnim before the base class resumes.
        mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_start));
        initAnim();
        super.onResume();
    }

    @Override
    public void onVisiabilityChanged(boolean isVisiable) {
        //当fragment不可见的时候关闭语音识别
        if (isVisiable) {
            initAnim();
            showAnim(false);
        } else {
            // Only the hidden case stops recognition; becoming visible just restores the idle
            // button image.
            SttProxy.kernal().stopListening();
        }
    }


    @Override
    protected void recycle() {
    }


    /**
     * 语音模块的回调接口
     */
    @Override
    public void onRecordStart() {
        // 在开始录音的时候，禁止其他的点击操作
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        if (conversationManager != null) {
            // Blocks other clicks only while a conversation manager exists; with none, no
            // animation is shown either.
            conversationManager.isTouchVoice = true;
            // 不让播放语音
            requestInterceptStatusChange(true);

            mTimerHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAnim(true);
                }
            });
        }
    }


    /**
     * 语音模块的回调接口
     */
    @Override
    public void onRecordStop() {
        // 让播放语音
        requestInterceptStatusChange(false);
        // Stops the animation and resets the wave to level 0 on the UI thread, so the button does
        // not keep looping after recording ends.
        mTimerHandler.post(new Runnable() {
            @Override
            public void run() {
                showAnim(false);
                onVolumeChange(0);
            }
        });

        // 在停止录音的时候，设置消息记录页面可点击
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        if (conversationManager != null)
            conversationManager.isTouchVoice = false;
    }

    /**
     * 语音模块的回调接口
     */
    @Override
    public void onRecordError() {
        // 让播放语音
        requestInterceptStatusChange(false);
        // 用户阻止了录音权限的时候, 提示弹吐司
        mPermissionGranted = false;
        showPermissionDeniedToast();
    }

    /**
     * 语音模块的回调接口
     */
    @Override
    public void onVolumeChange(int vol) {
        // Only levels 0 to 199 reach the wave view; negative and larger values are dropped.
        if (mWv != null && vol >= 0 && vol < 200)
            mWv.input(vol);
    }

    /**
     * 初始化动画
     */
    private void initAnim() {
        // A fresh drawable each time: three frames of 500 ms, so one loop takes 1500 ms and
        // repeats until stopped.
        mAnim = new AnimationDrawable();
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_talking1), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_talking2), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_talking3), 500);
        mAnim.setOneShot(false);

    }

    /**
     * 检查权限
     *
     * @return 是否有权限
     */
    private boolean checkPermission() {
        final String[] permission = new String[]{
                Manifest.permission.READ_PHONE_STATE
                , Manifest.permission.RECORD_AUDIO
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // A result of 0 means all three permissions are granted, 2 or more shows the denied toast,
        // and any other value is treated as not granted without a toast.
        int result = PermissionUtil.checkPermission(getActivity(), permission);
        if (result == 0) { // 权限被允许的时候
            mPermissionGranted = true;
        } else if (result >= 2) { // 当要使用的权限中，有被禁用的时候

            showPermissionDeniedToast();
            mPermissionGranted = false;
        } else { // 当要使用的权限中，有res>0(不能判断为用户禁止)的时候

            mPermissionGranted = false;
        }
        return mPermissionGranted;
    }

    /**
     * 初始化语音按钮
     */
    private void initBtnVoice() {

        mBtnTalk.setOnClickListener(this);
    }

    /**
     * show 权限不足 toast
     */
    private void showPermissionDeniedToast() {
        ToastUtils.getInstance().showToast(mContext,R.string.xn_toast_authority);
    }

    /**
     * 点击识别开始  显示语音识别气泡
     */
    private void startRecord(View view) {
        // Shows the reminder popup and starts the engine, then clears the previous text so
        // onResult appends to an empty string.
        recoRemindPop.show(view);
        SttProxy.kernal().startListening();
        resultStr = "";
        voicePageScrollListener.startRecorder();
        setRecodeing();
        // Called directly rather than waiting for an engine callback, so the button animation
        // starts as soon as recording is requested.
        onRecordStart();
    }

    /**
     * 识别结束  隐藏语音识别气泡
     */
    private void stopRecord() {
        // Undoes startRecord: hides the popup, restores the idle guide text and the scroll
        // listener, and releases the click and playback block via onRecordStop.
        recoRemindPop.hide();
        mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
        mTvGuide.setText(R.string.xn_sdk_voice_start_recode);
        voicePageScrollListener.stopRecorder();
        onRecordStop();
    }

    /**
     * 显示识别动画
     *
     * @param show 是否显示识别动画
     */
    private void showAnim(boolean show) {
        if (show) {
            mBtnTalk.setImageDrawable(mAnim);
        } else {
            mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_start));
        }

        // The drawable is swapped first, so starting or stopping only acts on the animation that
        // is currently shown.
        toggleAnim(show);
    }

    /**
     * 转换动画的状态( 仅仅是控制动画)
     */
    private void toggleAnim(boolean show) {
        if (mAnim != null) {
            // Start and stop run only when the state would actually change, so repeated calls are
            // harmless; a null mAnim is skipped.
            if (show && !mAnim.isRunning()) {
                mAnim.start();
            } else if (!show && mAnim.isRunning()) {
                mAnim.stop();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mAnim != null) {
            mAnim.stop();
        }
    }

    @Override
    public void onIFlyDestroy() {

    }


    @Override
    public void onInit(int sttEngine) {
    }

    @Override
    public void onVolumeChanged(int index) {

        // Levels below 7 are raised to 7 and then multiplied by 4, so the wave never drops below
        // 28: index 3 gives 28, and index 10 gives 40.
        if (index < 7) {
            index = 7;
        }
        int value = 4 * index;
        mWv.input(value);
    }

    @Override
    public void onBeginOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

        // Clears the flag before stopRecord, so any late onResult text is ignored.
        isRecode = false;
        stopRecord();
        // An empty result only shows the "nothing recognized" hint. When the position is 0, the
        // text is sent and cleared. For any other position, the text was already mirrored into the
        // input box by onResult and is kept until the next startRecord.
        if (TextUtils.isEmpty(resultStr)) {
            mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
            mTvGuide.setText(getResources().getString(R.string.xn_sdk_voice_empty));
        } else if (NSDKMsgUtils.getInstance().
                getConversationManager().
                voice_recognition_position == 0) {
            // 识别结果直接作为消息发送
            NSDKMsgUtils.getInstance().sendTextMsg(resultStr);
            resultStr = "";
        }
    }


    @Override
    public void onResult(String text, boolean isLast) {
        if (isRecode) {
            // Appends each fragment, so resultStr always holds the full text recognized so far in
            // this session.
            resultStr = String.format("%s%s", resultStr, text);
            // 识别结果显示在输入框中
            if (NSDKMsgUtils.getInstance().
                    getConversationManager().
                    voice_recognition_position == 1){
                if (mEditTextToControl!=null) {
                    // Writes the whole accumulated text, not just the new fragment, then puts the
                    // cursor at its end.
                    mEditTextToControl.setText(resultStr);
                    mEditTextToControl.setSelection(mEditTextToControl.getText().toString().length());
                }
            }

        }
    }

    @Override
    public void onError(int errorCode) {

        // Only NO_SPEAK_CODE shows the neutral empty hint; every other code shows the red failure
        // text.
        if (errorCode == NO_SPEAK_CODE) {
            // 没有说话时的提示
            mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
            mTvGuide.setText(getResources().getString(R.string.xn_sdk_voice_empty));

        } else {

            recodeFailt();
        }


    }

    private void recodeFailt() {
        mTvGuide.setText(getResources().getString(R.string.xn_sdk_voice_failt_recode));
        mTvGuide.setTextColor(Color.RED);
    }

    @Override
    public void onLost() {

    }

    private void setRecodeing() {
        mTvGuide.setTextColor(getResources().getColor(R.color.xn_black));
        mTvGuide.setText(getResources().getString(R.string.xn_recognizing));
    }


    @Override
    public void onClick(View v) {
        GlobalUtil loginInfoUtil = GlobalUtilFactory.getGlobalUtil();
        // A missing GlobalUtil counts as offline, so the tap only shows the failure text and
        // isRecode stays unchanged.
        boolean isConnected = loginInfoUtil != null && loginInfoUtil.checkNetState();
        if (!isConnected){
            recodeFailt();
        }else {
            // A tap while recording flips the flag to false and stops the engine, and stopping
            // leads to onEndOfSpeech, which resets the panel.
            isRecode = !isRecode;
            if (isRecode) {
                // 检查录音等权限
                boolean hasPermission = checkPermission();

                if (hasPermission) {
                    startRecord(v);
                }
            } else {
                SttProxy.kernal().stopListening();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the engine that initData set up, and clears the observers of the same channel
        // instance it registered with.
        SttProxy.kernal().destroy();
        ObserverTools.getInstance(ObMsgBean.CHAT_VOICE_RECO).deleteObservers();
    }

    @Override
    public void onNext(int what, Object... arg) throws Exception {
        // Any message on the channel stops listening, whatever its what and arg values are.
        SttProxy.kernal().stopListening();
    }
}
