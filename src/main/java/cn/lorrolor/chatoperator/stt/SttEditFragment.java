/*
 * Speech-to-text panel of the chat input that registers itself as the ISttView through
 * sendInfoToController and reacts to the engine callbacks. A tap on the talk button asks the
 * controller to start or stop recognition, and starting happens only once permissions are granted.
 * Speech begin and end toggle mIsRecognizing, the remind popup, the looping button animation and
 * the wave view, and guide text is always posted to the main thread. Depending on the conversation
 * manager's voice_recognition_position, result chunks are either accumulated and sent as one text
 * message when the last chunk arrives, or appended live to the controlled edit text.
 */
package cn.lorrolor.chatoperator.stt;

import android.Manifest;
import android.content.pm.PackageManager;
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
import cn.lorrolor.chatoperator.util.PermissionUtil;
import cn.lorrolor.chatoperator.wave.ShellWaveView;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.stt.ISttView;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

public class SttEditFragment extends BaseChatExtensionFragment
        implements ISttView, View.OnClickListener {
    /**
     * Engine error codes that onError maps to specific guide texts; any other code shows the
     * generic failure text in red.
     */
    private static final int NET_ERROR = 20001;
    private static final int NO_SPEAK_CODE = 10118;
    private ImageView mBtnTalk;
    private TextView mTvGuide;
    private ShellWaveView mWv;
    /**
     * Set only by onInit with error code 0; while it is false, a tap asks the controller to bind
     * again before starting.
     */
    private boolean mHasInitEngine;
    private final static boolean MODE_COVER = false;
    /**
     * Decides what a tap does and gates edit-mode results; set in onSttStart and cleared in
     * onSttStop.
     */
    private boolean mIsRecognizing;
    private boolean mPermissionGranted;
    /**
     * Text collected from the current recognition's chunks; onSttStart resets it to empty.
     */
    private String mResultStr = "";
    private AnimationDrawable mAnim;
    private RecoRemindPop mRecoRemindPop;
    /**
     * Main-looper handler, so posted view updates run on the UI thread whichever thread delivers
     * the engine callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public float getContainerHeight() {
        return 235f;
    }

    @Override
    protected void initCustomData(Bundle savedInstanceState) {

    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.nt_chat_operator_fragment_voice, container, false);
        mBtnTalk = (ImageView) root.findViewById(R.id.btn_talk);
        mTvGuide = (TextView) root.findViewById(R.id.tv_voice_guide);
        mWv = (ShellWaveView) root.findViewById(R.id.swv);
        mRecoRemindPop = new RecoRemindPop(mContext);
        return root;
    }

    @Override
    protected void initListener() {
        mBtnTalk.setOnClickListener(this);
    }

    @Override
    public void onVisiabilityChanged(boolean visiable) {
        // Each time the panel becomes visible it rebinds, rechecks permissions and rebuilds the
        // animation, leaving the button idle with the start prompt.
        if (visiable) {
            bindSttEngine();
            checkPermission();
            initAnim();
            showAnim(false);
            setGuideText(R.string.xn_sdk_voice_start_recode);
        }
    }

    @Override
    protected void recycle() {

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mAnim != null) {
            mAnim.stop();
        }
    }

    private void bindSttEngine() {
        // Hands this fragment to the controller with code 6; onClick sends codes 7 and 8 for its
        // other requests.
        sendInfoToController(6, 0, 0, this);
    }

    private void initAnim() {
        mAnim = new AnimationDrawable();
        // Three frames of 500 ms each that loop, giving a 1.5 second talking cycle on the button.
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_talking1), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_talking2), 500);
        mAnim.addFrame(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_talking3), 500);
        mAnim.setOneShot(false);
    }

    /**
     * 检查录音所需权限
     *
     * @return 是否已授权
     */
    private boolean checkPermission() {
        String[] permission = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int permissionState = PermissionUtil.checkPermission(getActivity(), permission);
        // PermissionUtil results: PERMISSION_GRANTED marks the permissions granted, values of 2 or
        // more also show the denied toast, and any other value just marks them not granted.
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            mPermissionGranted = true;
        } else if (permissionState >= 2) {
            showPermissionDeniedToast();
            mPermissionGranted = false;
        } else {
            mPermissionGranted = false;
        }
        return mPermissionGranted;
    }

    private void showPermissionDeniedToast() {
        ToastUtils.getInstance().showToast(mContext, R.string.xn_toast_authority);
    }

    private synchronized void onSttStart() {
        mIsRecognizing = true;
        mRecoRemindPop.show(mBtnTalk);

        // Cleared at each start so send mode never carries text from an earlier session, and edit
        // mode reseeds from the edit box on its first chunk.
        mResultStr = "";
        setGuideText(R.string.xn_recognizing);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showAnim(true);
            }
        });
    }

    private synchronized void onSttStop() {
        // Cleared at once, outside the posted block, so edit-mode chunks that arrive after this
        // are ignored and the next tap starts again; the posted block also resets the wave to
        // zero.
        mIsRecognizing = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRecoRemindPop.hide();
                SttEditFragment.this.showAnim(false);
                SttEditFragment.this.mWv.input(0);
            }
        });
    }

    private void showAnim(boolean isStart) {
        if (isStart) {
            mBtnTalk.setImageDrawable(mAnim);
        } else {
            mBtnTalk.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_btn_stt_start));
        }
        toggleAnim(isStart);
    }

    /**
     * Checks isRunning so repeated calls neither restart a running animation nor stop a stopped
     * one.
     */
    private void toggleAnim(boolean isStart) {
        if (mAnim != null) {
            if (isStart && !mAnim.isRunning()) {
                mAnim.start();
            } else if (!isStart && mAnim.isRunning()) {
                mAnim.stop();
            }
        }
    }

    private void setGuideText(final int resid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTvGuide.setText(resid);
                //识别失败时置为红色其他时候为黑色
                mTvGuide.setTextColor(resid == R.string.xn_sdk_voice_failt_recode ? Color.RED :
                        getResources().getColor(R.color.xn_black));
            }
        });
    }

    /**
     * 结果是否发送
     */
    private boolean resultToSend() {
        // The mode comes from voice_recognition_position: 0 sends and 1 edits, and with any other
        // value onResult drops non-empty results.
        return NSDKMsgUtils.getInstance().
                getConversationManager().voice_recognition_position == 0;
    }

    /**
     * 结果是否编辑
     */
    private boolean resultToEdit() {
        return NSDKMsgUtils.getInstance().
                getConversationManager().voice_recognition_position == 1;
    }

    private void handleSttResultSend(String result, boolean isNowHasNextData) {
        // Chunks are concatenated until the final one: "hel" and then "lo" with isNowHasNextData
        // false sends "hello" as one message and clears the buffer.
        mResultStr = String.format("%s%s", mResultStr, result);
        if (!isNowHasNextData) {
            NSDKMsgUtils.getInstance().sendTextMsg(mResultStr);
            mResultStr = "";
            onSttStop();
            setGuideText(R.string.xn_sdk_voice_start_recode);

        }
    }

    private void handleSttResultEdit(String result, boolean isNowHasNextData) {
        if (mIsRecognizing) {
            String last = mEditTextToControl.getText().toString().trim();
            if (TextUtils.isEmpty(last)) {
                last = "";
            }
            // On the first chunk the buffer is seeded with the trimmed edit text, so recognized
            // text is appended to what was typed: "Hi" plus " there" gives "Hi there".
            if (TextUtils.isEmpty(mResultStr)) {
                mResultStr = last;
            }
            mResultStr = String.format("%s%s", mResultStr, result);
            mEditTextToControl.setText(mResultStr);
            // Moves the cursor to the end after each rewrite so it follows the growing text.
            mEditTextToControl.setSelection(mEditTextToControl
                    .getText().toString().length());
            if (!isNowHasNextData) {
                onSttStop();
                setGuideText(R.string.xn_sdk_voice_start_recode);
            }
        }
    }

    @Override
    public void onIFlyDestroy() {
    }

    @Override
    public void onInit(int errorCode) {
        if (errorCode == 0) {
            mHasInitEngine = true;
        } else {
            NLogger.t("STT_EDIT").e("STT engine init failed, errorCode: " + errorCode);
            onSttStop();
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        // Volume is floored at 8 and then scaled by 5, so the wave always moves: volume 3 gives 40
        // and volume 20 gives 100.
        int i = Math.max(volume, 8);
        mWv.input(i * 5);
    }

    @Override
    public void onBeginOfSpeech() {
        onSttStart();
    }

    @Override
    public void onEndOfSpeech() {
        onSttStop();
        setGuideText(R.string.xn_sdk_voice_start_recode);
    }

    @Override
    public void onResult(String result, boolean isNowHasNextData) {
        // An empty chunk only shows the empty-speech prompt; it neither stops recognition nor
        // touches the buffer.
        if (!TextUtils.isEmpty(result)) {
            if (resultToSend()) {
                handleSttResultSend(result, isNowHasNextData);
            } else if (resultToEdit()) {
                handleSttResultEdit(result, isNowHasNextData);
            }
        } else {
            setGuideText(R.string.xn_sdk_voice_empty);
        }
    }


    @Override
    public void onError(int errorCode) {
        // Recognition is stopped before the error text is chosen, so the UI returns to idle on
        // every error.
        onSttStop();
        if (errorCode == NET_ERROR) {
            setGuideText(R.string.xn_voice_error_net_invalid);
        } else if (errorCode == NO_SPEAK_CODE) {
            setGuideText(R.string.xn_sdk_voice_empty);
        } else {
            setGuideText(R.string.xn_sdk_voice_failt_recode);
        }

    }

    @Override
    public void onLost() {

    }

    @Override
    public void onClick(View view) {
        // When not recognizing, the tap rebinds if the engine has not initialized and sends code 7
        // only when permissions are granted; when recognizing, it stops the UI first and then
        // sends code 8.
        if (!mIsRecognizing) {
            if (!mHasInitEngine) {
                bindSttEngine();
            }
            if (checkPermission()) {
                sendInfoToController(7, 0, 0, null);
            }
        } else {
            onSttStop();
            sendInfoToController(8, 0, 0, null);
        }
    }

}
