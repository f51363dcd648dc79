/*
 * A chat input panel that switches among a text field with the soft keyboard, a press-to-talk
 * recorder, speech-to-text modes, and emoji, plus-function and album panels. Three ExtensionStatus
 * fields hold the state: current, last and default. setExtensionStatus updates them,
 * switchViewByCurrentStatus adjusts the buttons and the keyboard, switchExtensionByCurrentStatus
 * shows one fragment and hides the rest, and prepareEnginesForCurrentStatus stops any running
 * recognition. init(activity, aboveElement) must run before anything else, and updateConfig must
 * follow it to build the plus functions, the shortcut bar and the stt mode from the conversation
 * manager. Child fragments and the shortcut bar call back through mExtensionHandler message codes
 * 0 to 9. While a recording is in progress, interceptStatusChange blocks every status change and
 * click.
 */
package cn.lorrolor.chatoperator;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.api.inf.inner.OnDefaultPlusFunctionClickListener;
import cn.lorrolor.chatoperator.album.CameraSelectFragment;
import cn.lorrolor.chatoperator.base.BaseChatExtensionFragment;
import cn.lorrolor.chatoperator.base.EmptyFragment;
import cn.lorrolor.chatoperator.base.IChatControl;
import cn.lorrolor.chatoperator.base.IChatOperatorEvent;
import cn.lorrolor.chatoperator.emoji.EmojiFragment;
import cn.lorrolor.chatoperator.plus.PlusFuncFragment;
import cn.lorrolor.chatoperator.stt.SttEditFragment;
import cn.lorrolor.chatoperator.util.InputHeightUtil;
import cn.lorrolor.chatoperator.util.PermissionUtil;
import cn.lorrolor.chatoperator.util.VersionUtil;
import cn.lorrolor.chatoperator.view.ColumnView;
import cn.lorrolor.chatoperator.voice.VoiceMsgContract;
import cn.lorrolor.chatoperator.voice.VoiceMsgFragment;
import cn.lorrolor.chatoperator.voice.VoicePresenterImpl;
import cn.lorrolor.chatoperator.voice.VoiceRemindPop;
import cn.lorrolor.chatoperator.wave.JDWaveView;
import cn.lorrolor.chatuicore.NChatUIUtil;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.inputguide.InputGuideAdapter;
import cn.lorrolor.inputguide.InputGuideBean;
import cn.lorrolor.inputguide.InputGuideContract;
import cn.lorrolor.inputguide.InputGuidePresenterImpl;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.stt.ISttPresenter;
import cn.lorrolor.stt.ISttView;
import cn.lorrolor.stt.SttProxy;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNGeneralDialog;
import cn.lorrolor.utils.common.XNThemeManager;
import cn.lorrolor.utils.common.XNTimer;
import cn.lorrolor.utils.common.XNUIUtils;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.videochat.VideoChatProxy;

import com.lorrolor.xnchatui.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 布局结构：
 * 【隔层头】===============(留下的高度供键盘面板弹出后使用，注意其位置)
 * 【编辑区域】===============
 * 【功能区域】===============
 */
public class ChatOperator extends FrameLayout implements IChatControl, IChatOperatorEvent, OnDefaultPlusFunctionClickListener, ISttView, VoiceMsgContract.IVoiceView, InputGuideContract.InputGuideView<InputGuideContract.InputGuidePresenter>, View.OnClickListener {

    private static final boolean SHOW_TRANS_TOP = false;//是否显示固定转人工至顶部

    /**
     * Set to the activity in init and null before that; used for toasts and to compare
     * plus-function names against string resources.
     */
    private Context mContext;
    /**
     * Set in init and cleared in destroy. It supplies the FragmentManager, the window for the
     * keep-screen-on flag, and the context that InputHeightUtil uses to detect the keyboard.
     */
    private FragmentActivity mActivity;

    /**
     * Fetched from the application context in initView, so it is null until init has run;
     * showInputSmoothly and hideInputSmoothly both depend on it.
     */
    public InputMethodManager mInputMethodManager;

    // 底部导航 - 转人工，表情，更多，语音，粘贴内容
    private EditText mEditTextContent;
    /**
     * Press-to-talk button, shown only in VOICE in place of the edit container; the record
     * callbacks at the end of the class switch its label.
     */
    private TextView mBtnVoiceRecord;
    /**
     * Visible only while the trimmed text is non-empty; afterTextChanged toggles it between
     * VISIBLE and INVISIBLE.
     */
    private ImageButton mBtnSend;
    private ImageView mBtnPlus, mBtnVoice,mBtnTransfer;
    /**
     * checkVoice hides this in VOICE, and checkStt makes it INVISIBLE in the stt direct-send
     * layouts, so its visibility depends on both methods and the order they run in.
     */
    private View mLlEditContainer;

    // 公共功能栏
    private GridView mGridView;
    /**
     * Created on the first updateConfig, so it is null before that; every use checks for null.
     */
    private ExtensionShortcut mExtensionShortcut;

    // 功能区容器
    private FrameLayout mExtensionContainer;

    /**
     * 键盘弹出时的高度
     */
    private int mInputHeight;

    // 隔层头的视图
    private View mAboveElement;

    /**
     * True between onRecordStart and onRecordStop, or when handler message 5 arrives with arg1 ==
     * 0. While it is set, setExtensionStatus ignores requests, isNotClickable rejects every click,
     * and touching the edit text only hides the keyboard.
     */
    private boolean mInterceptStatusChange;
    /* 输入模式 */

    // 当前状态状态
    private ExtensionStatus mCurrentExtensionStatus = ExtensionStatus.HIDE;
    // 上一个状态
    private ExtensionStatus mLastExtensionStatus = ExtensionStatus.INPUT;
    // 默认输入状态
    private ExtensionStatus mDefaultInputStatus = ExtensionStatus.INPUT;
    // 其他状态切换到输入时，用于延迟释放隔层头高度的runnable
    private Runnable mAboveHeightReleaseShowInput = new Runnable() {
        // Posted by showInputSmoothly 250 ms (below API 23) or 200 ms after asking for the
        // keyboard. This gives the keyboard time to open before the frozen above element is
        // allowed to fill the space again and the current fragment asks for its default container
        // height.
        @Override
        public void run() {
            enableAboveElementStretch(true);
            setProperContainerHeight();
            NLogger.t("输入面板").i("Height of above view element has been released, while switching other status to input");
        }
    };
    // 输入切换到其他状态时，用于延迟释放隔层头高度的runnable
    private Runnable mAboveHeightReleaseHideInput = new Runnable() {
        // Posted by hideInputSmoothly 250 ms (below API 23) or 50 ms after hiding the keyboard.
        // Unlike the show path, the fragment swap is also delayed until here, so the new panel
        // appears only after the keyboard has gone and the above element is released.
        @Override
        public void run() {
            enableAboveElementStretch(true);
            setProperContainerHeight();
            switchExtensionByCurrentStatus();
            NLogger.t("输入面板").i("Height of above view element has been released. while switching input to other status");
        }
    };

    // 语音处理
    private VoiceMsgContract.IVoicePresenter mVoicePresenter;
    /**
     * Shows recording feedback; each VoiceMsgContract callback below forwards to it when it is
     * non-null.
     */
    private VoiceRemindPop mVoiceRemindPop;
    // stt - 语音转文本
    private boolean mIsOnStt;
    /**
     * Accumulates partial recognition results in onResult; onBeginOfSpeech resets it to an empty
     * string.
     */
    private String mSttResultStr;
    /**
     * Tapping it starts or stops recognition depending on mIsOnStt. During speech it shows
     * mSttAnim, and afterwards the idle drawable.
     */
    private ImageView mBtnSttDirect;
    private JDWaveView mWv;
    private ColumnView mCv;
    private AnimationDrawable mSttAnim;
    /**
     * Chosen once in initSttMode from voice_recognition_position; getSttStatusByMode maps it to
     * STT_SEND (true) or STT_EDIT (false).
     */
    private boolean mSttModeSendDirectly;
    /**
     * Null when SttProxy.kernal() returns null, so every use checks for null; it is created only
     * in initSttKernal and destroyed in onDetachedFromWindow.
     */
    private ISttPresenter mSttKernal;
    //语音转换权限
    private boolean mPermissionGranted;


    /* 功能面板 */
    // 各状态对应的功能Fragment
    private Map<ExtensionStatus, BaseChatExtensionFragment> mExtensionMap;
    // FragmentManager，管理各个Fragment转换
    private FragmentManager mFragmentManager;

    //联想数据相关
    private ListView mLvGuide;
    /**
     * Built in initInputGuide; the text watcher feeds it the edit text, and it replies through
     * onGuideUpdate.
     */
    private InputGuideContract.InputGuidePresenter mInputGuidePresenter;
    private InputGuideAdapter mInputGuideAdapter;
    /**
     * Always empty. Passing it to the adapter with an empty keyword is how the suggestion list is
     * cleared.
     */
    private final List<String> mEmptyInputGuideList = new ArrayList<>();


    /**
     * 初始化标志位
     */
    private boolean mHasFinishedInit = false;//init方法是否执行完毕
    /**
     * Read and set inside synchronized(this) in updateConfig, so the shortcut bar and stt mode are
     * initialised on the first call only.
     */
    private boolean mIsFirstUpdateOfConfig;//第一次更新是否执行完毕

    /**
     * None of the constructors builds any UI: the layout, fragments and listeners exist only after
     * init(activity, aboveElement).
     */
    public ChatOperator(@NonNull Context context) {
        super(context);
    }

    public ChatOperator(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatOperator(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the speech engine when the view leaves the window; initSttKernal, called from
        // init, is the only place the field is assigned.
        if (mSttKernal != null) {
            mSttKernal.destroy();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each time the panel becomes visible, the stt animation frames are rebuilt from
        // XNThemeManager drawables and the current status is applied again. This brings buttons,
        // keyboard and fragment back in line with it, and also moves mLastExtensionStatus to the
        // same value.
        if (visibility == VISIBLE) {
            try {
                initAnim();
                // 重新显示上次留下的状态
                setExtensionStatus(mCurrentExtensionStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initFragmentManager() {
        // mActivity must already be set; init assigns it before calling this.
        mFragmentManager = mActivity.getSupportFragmentManager();
    }

    private void initView() {
        try {
            // Every view lookup below is wrapped in the same try, so if inflation fails the fields
            // stay null and the exception is only printed.
            mInputMethodManager = (InputMethodManager) getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // 加载布局
            LayoutInflater.from(getContext()).inflate(R.layout.nt_chat_operator_frame, this, true);

            mWv = findViewById(R.id.wv);
            mBtnSttDirect = findViewById(R.id.btn_stt_direct);
            mCv = findViewById(R.id.btn_stt_cv);
            mLlEditContainer = findViewById(R.id.ll_edit_container);
            mBtnVoice = findViewById(R.id.btn_voice);
            mBtnTransfer = findViewById(R.id.btn_transfer);
            mBtnVoiceRecord = findViewById(R.id.btn_voice_record);
            mEditTextContent = findViewById(R.id.et_sendmessage);
            mBtnPlus = findViewById(R.id.btn_plus);
            mBtnSend = findViewById(R.id.btn_send);

            mExtensionContainer = findViewById(R.id.fl_extension_container);

            ViewGroup mLlGridContainer = findViewById(R.id.ll_wv);
            mGridView = findViewById(R.id.nt_chat_grid_bottom_navigation);
            mLvGuide = findViewById(R.id.lv_guide);

            initAnim();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initAnim() {
        // Three frames of 350 ms each, giving one cycle of 1050 ms; the drawable is placed on
        // mBtnSttDirect when speech begins.
        mSttAnim = new AnimationDrawable();
        Drawable frame1 = XNThemeManager.getDrawable(R.drawable.nt_voice_stt_small_talk1);
        Drawable frame2 = XNThemeManager.getDrawable(R.drawable.nt_voice_stt_small_talk2);
        Drawable frame3 = XNThemeManager.getDrawable(R.drawable.nt_voice_stt_small_talk3);
        mSttAnim.addFrame(frame1, 350);
        mSttAnim.addFrame(frame2, 350);
        mSttAnim.addFrame(frame3, 350);
        // The animation loops until onEndOfSpeech stops it.
        mSttAnim.setOneShot(false);
    }

    private void initExtensions() {
        initExtensionMap();
    }

    private void initExtensionMap() {
        try {
            // Every status gets a fragment, so the map lookups in switchExtensionByCurrentStatus
            // and setProperContainerHeight never return null once the map is built.
            mExtensionMap = new HashMap<>();
            BaseChatExtensionFragment funcFragment = new PlusFuncFragment();   //加号
            BaseChatExtensionFragment emojiFragment = new EmojiFragment();        //表情
            BaseChatExtensionFragment emptyFragment = new EmptyFragment();        //默认占位
            new VoiceMsgFragment();        //录音
            BaseChatExtensionFragment sttFragment = new SttEditFragment();      //语音转文字
            BaseChatExtensionFragment albumFragment = new CameraSelectFragment();//相册拍照

            // HIDE, INPUT, VOICE and STT_SEND share one EmptyFragment, so switching among them
            // keeps showing the same placeholder. Only STT_EDIT, EMOJI, PLUS and ALBUM have panels
            // of their own.
            mExtensionMap.put(ExtensionStatus.HIDE, emptyFragment);
            mExtensionMap.put(ExtensionStatus.INPUT, emptyFragment);
            mExtensionMap.put(ExtensionStatus.VOICE, emptyFragment);
            mExtensionMap.put(ExtensionStatus.STT_EDIT, sttFragment);//语音转文字，语音编辑
            mExtensionMap.put(ExtensionStatus.STT_SEND, emptyFragment);//语音转文字，直接发送
            mExtensionMap.put(ExtensionStatus.EMOJI, emojiFragment);//表情
            mExtensionMap.put(ExtensionStatus.PLUS, funcFragment);//加号
            mExtensionMap.put(ExtensionStatus.ALBUM, albumFragment);//相册


            FragmentTransaction mTransaction = mFragmentManager.beginTransaction();

            // The HashSet removes the repeated EmptyFragment, so each instance is added once;
            // FragmentManager rejects adding the same fragment instance twice.
            HashSet<BaseChatExtensionFragment> resultSet = new HashSet<>(mExtensionMap.values());

            //向其中注入高度，handler和输入框
            for (BaseChatExtensionFragment container : resultSet) {
                //设置回调
                container.setChatArguments(100, mExtensionHandler, mEditTextContent);
                //添加视图
                mTransaction.add(R.id.fl_extension_container, container);
                // All fragments start hidden; switchExtensionByCurrentStatus later decides which
                // one is shown.
                mTransaction.hide(container);
            }

            // commitAllowingStateLoss keeps the commit from throwing after the activity has saved
            // its state. The commit runs asynchronously, so the fragments are not attached yet
            // when this method returns.
            mTransaction.commitAllowingStateLoss();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- 其他初始化区域：监听（检测输入法变化），初始化声音识别部分（说话的视图），初始化Stt内核

    private void initListener() {
        try {
            // 布局变化时，记录键盘展开高度
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //先做一次延时
                    mExtensionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each global layout posts a new check 200 ms later so the keyboard
                            // has settled before measuring. A reading of zero never overwrites
                            // mInputHeight, so the last real keyboard height is kept.
                            if (InputHeightUtil.isSoftInputOnShow(mActivity)) {
                                int height = InputHeightUtil.getInputHeight(mActivity);
                                if (height != 0) {
                                    mInputHeight = height;
                                }
                            }
                        }
                    }, 200);

                }
            });

            // The touch listener decides, before the EditText handles the tap, whether the tap
            // moves the panel into INPUT.
            mEditTextContent.setOnTouchListener(onTouchListener);

            mBtnSttDirect.setOnClickListener(this);
            mBtnVoice.setOnClickListener(this);
            mBtnTransfer.setOnClickListener(this);
            mBtnPlus.setOnClickListener(this);
            mBtnSend.setOnClickListener(this);
            // The watcher drives suggestions, predict messages and the send button visibility on
            // every change.
            mEditTextContent.addTextChangedListener(mTextWatcher);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While the conversation reports isTouchVoice, the touch is consumed (returns true) so the
     * field cannot take focus. Otherwise it returns false so normal cursor handling continues,
     * after ACTION_DOWN has either hidden the keyboard (during recording) or switched to INPUT.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.et_sendmessage) {
                NConversationManager ntm = NSDKMsgUtils.getInstance().getConversationManager();
                if (ntm != null && ntm.isTouchVoice) {//是否可以打字
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mInterceptStatusChange) {
                        hideInputSmoothly();
                    } else {
                        changeToInputFromOtherStatus();
                    }
                }
            }
            return false;
        }
    };

    private void initVoiceKernal() {
        // The presenter is bound to the record button and reports back through onRecordStart,
        // onRecordStop, onTouchTop, onTouchBottom, onVolumeChange and onTimeUpdate.
        mVoicePresenter = new VoicePresenterImpl(mActivity);
        mVoicePresenter.bindView(this, mBtnVoiceRecord);
        mVoiceRemindPop = new VoiceRemindPop(getContext());
    }

    private void initSttKernal() {
        // The kernel is initialised only when GlobalUtil is available, using its xfyunAppKey; if
        // GlobalUtil is null, the kernel stays uninitialised but non-null.
        mSttKernal = SttProxy.kernal();
        if (mSttKernal != null) {
            GlobalUtil glr = GlobalUtilFactory.getGlobalUtil();
            if (glr != null) {
                mSttKernal.init(getContext(), glr.xfyunAppKey, null);
            }
        }
    }

    private void initInputGuide() {
        try {
            // 输入联想初始化
            mInputGuidePresenter = new InputGuidePresenterImpl(getContext(), this);
            mInputGuideAdapter = new InputGuideAdapter();
            if (mLvGuide != null) {
                mLvGuide.setAdapter(mInputGuideAdapter);
                mLvGuide.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mLvGuide != null) {
                            ListAdapter adapter = mLvGuide.getAdapter();
                            if (adapter != null && adapter instanceof InputGuideAdapter) {
                                String guide = ((InputGuideAdapter) adapter).getItem(position);
                                // The presenter decides whether a tapped suggestion is sent at
                                // once or only fills the edit text; either way the list is cleared
                                // afterwards.
                                if (mInputGuidePresenter.sendDirectlyOnGuideClicked()) {
                                    sendGuideItem(guide);
                                } else {
                                    replaceEditContentByGuideItem(guide);
                                }
                                hideInputGuideArea();
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFuncsInPlus(boolean isRobot, boolean isShowTransfer) {
        // The plus list is rebuilt from scratch: system entries first, then custom functions, then
        // the settings entry last. In robot mode each enable_* flag equal to 1 adds its entries;
        // otherwise only voice can be added. updateConfig always passes (true, true), and
        // refreshRobotStatus later passes the real values.
        XNSDKUICore.getInstance().clearAllDefaultPlusFunctions(getContext());

        NConversationManager ntm = NSDKMsgUtils.getInstance().getConversationManager();

        // When the conversation manager is null, control falls to the else branch, which adds
        // nothing because it checks ntm again; only the custom functions and the settings entry
        // remain.
        if (isRobot && ntm != null) {
            // 处于机器人模式下，显示所有
            if (ntm.enable_picture == 1) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_album), R.drawable.nt_chat_icon_album, false);
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_camera), R.drawable.nt_chat_icon_camera, false);
            }
            if (ntm.enable_smallVideo == 1) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_video), R.drawable.nt_chat_icon_video, false);
            }
            if (ntm.enable_face == 1) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_emoji), R.drawable.nt_chat_icon_emoji, false);
            }
            if (ntm.enable_voiceInfo == 1) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_voice), R.drawable.nt_chat_icon_voice, false);
            }
            if (ntm.enable_evaluate == 1) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_evaluate), R.drawable.nt_chat_icon_evaluation, false);
            }


            if (isShowTransfer) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_trans), R.drawable.nt_chat_icon_trans_hum, false);
            }
        } else {
            // 人工模式下，显示语音
            if (ntm != null && ntm.enable_voiceInfo == 1) {
                XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_voice), R.drawable.nt_chat_icon_voice, false);
            }
        }


        // 自定义功能
        mCustomFuncList.clear();
        mCustomFuncList.addAll(XNSDKUICore.getInstance().getAllDefinePlusFunctions(getContext()));

        for (FunctionSettingsBody settings : mCustomFuncList) {
            XNSDKUICore.getInstance().addSystemPlusFunction(settings.functionName, settings.functionIcon, settings.isDefineFunc);
        }

        // The settings entry is appended after every other function, so it is always last in the
        // list.
        XNSDKUICore.getInstance().addSystemPlusFunction(getContext().getString(R.string.xn_function_setting), R.drawable.nt_chat_setting_icon, false);

        // Registers this view so that taps on the default plus entries arrive in
        // onDefaultPlusFunctionClick.
        NSDKMsgUtils.getInstance().setOnDefaultPlusFuncClickListener(this);

        NChatUIUtil.getIns().setNewChatFunctions(mContext);

        // 更新插件视图
        if (mExtensionMap != null) {
            // The plus fragment is refreshed only when the map exists; before initExtensions the
            // new list is picked up when the fragment reads it.
            BaseChatExtensionFragment extension = mExtensionMap.get(ExtensionStatus.PLUS);
            if (extension != null && extension instanceof PlusFuncFragment) {
                ((PlusFuncFragment) extension).updateFuncs();
            }
        }
    }

    private void initFuncShortcut() {
        // The shortcut bar draws into mGridView and sends its actions through the same handler as
        // the fragments.
        mExtensionShortcut = new ExtensionShortcut(mContext, mGridView, mExtensionHandler);
    }

    private void initSttMode() {

        // Stt is offered only when enable_voice_recognition is non-zero and a kernel exists.
        // Position 0 makes STT_SEND the current, last and default status; position 1 makes text
        // input the default. Any other position leaves the statuses and mSttModeSendDirectly as
        // they were. The fields are assigned directly, not through setExtensionStatus, so no views
        // are updated here.
        NConversationManager ntm = NSDKMsgUtils.getInstance().getConversationManager();
        if (ntm != null) {
            boolean sttEnabled = ntm.enable_voice_recognition != 0 && mSttKernal != null;
            if (sttEnabled) {
                // 初始化展示语音按钮
                mBtnVoice.setVisibility(VISIBLE);
                if (ntm.voice_recognition_position == 0) {
                    // 初始化Stt输入状态
                    mSttModeSendDirectly = true;
                    mCurrentExtensionStatus = ExtensionStatus.STT_SEND;
                    mLastExtensionStatus = ExtensionStatus.STT_SEND;
                    mDefaultInputStatus = ExtensionStatus.STT_SEND;
                } else if (ntm.voice_recognition_position == 1) {
                    // 直接设置Stt输入状态为文本输入面板
                    mSttModeSendDirectly = false;
                    mCurrentExtensionStatus = ExtensionStatus.HIDE;
                    mLastExtensionStatus = ExtensionStatus.INPUT;
                    mDefaultInputStatus = ExtensionStatus.INPUT;
                }

            } else {
                // 不显示声音识别
                mBtnVoice.setVisibility(GONE);
                // 直接设置Stt输入状态为文本输入面板
                mCurrentExtensionStatus = ExtensionStatus.HIDE;
                mLastExtensionStatus = ExtensionStatus.INPUT;
                mDefaultInputStatus = ExtensionStatus.INPUT;
            }
        }
    }

    private void updateFuncsShortcut() {
        if (mExtensionShortcut != null) {
            // Replaces the shortcut data with the current bottom list; updateConfig calls this
            // every time, after the one-time initialisation.
            mExtensionShortcut.setData(NChatUIUtil.getIns().getChatBottomList(mActivity));
        }
    }

    @NonNull
    private ExtensionStatus getSttStatusByMode() {
        // Stt target of the voice button when the default is INPUT: direct sending if
        // mSttModeSendDirectly is set, otherwise the edit panel.
        return mSttModeSendDirectly ? ExtensionStatus.STT_SEND : ExtensionStatus.STT_EDIT;
    }

    private void switchViewByRobot() {
        // Nothing happens until both the GlobalUtil and the conversation manager exist. The plus
        // functions are rebuilt with the real robot and transfer flags, and the shortcut grid is
        // hidden for robots and shown otherwise. The grid change is posted through
        // mExtensionHandler, so it runs on the looper of the thread that built this view.
        GlobalUtil utl = GlobalUtilFactory.getGlobalUtil();
        //获取当前会话信息
        final NConversationManager ntm = NSDKMsgUtils.getInstance().getConversationManager();
        if (utl == null || ntm == null) {
            return;
        }
        // waiterType为3时表示机器人
        boolean isRobot = ntm.waiterType == 3;
        // 是否显示转人工
        boolean isShowTransfer =ntm.enable_staffservice == 1;
        updateFuncsInPlus(isRobot, isShowTransfer);
        final boolean isRobotValue = isRobot;

        mExtensionHandler.post(new Runnable() {
            @Override
            public void run() {
                mGridView.setVisibility(isRobotValue ? View.GONE : View.VISIBLE);
            }
        });

    }

    //- 核心功能区：几个ExtensionFragment的ShowHide，并负责保持自己的操作描述

    private void interceptStatusChange(boolean intercept) {
        // The intercept flag, the shortcut bar's intercept state and FLAG_KEEP_SCREEN_ON are
        // switched together, so the screen stays on exactly as long as changes are blocked.
        mInterceptStatusChange = intercept;
        // 通知快捷栏拦截状态变化
        if (mExtensionShortcut != null) {
            mExtensionShortcut.onInterceptStatusChanged(intercept);
        }
        // 禁止锁屏
        if (mActivity != null) {
            if (mInterceptStatusChange) {
                mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        if (mEditTextContent != null) {
        }
    }

    /**
     * 处理点击文字输入区域，切换到输入状态
     */
    private void changeToInputFromOtherStatus() {
        // 输入框获取焦点时候,设置当前状态
        setExtensionStatus(ExtensionStatus.INPUT);
    }

    /**
     * 单击视图反转工作状态
     */
    private void toggleExtensionStatusWithInput(ExtensionStatus status) {
        toggleExtensionStatusWithTargetStatus(status, ExtensionStatus.INPUT);
    }

    /**
     * 单击视图反转工作状态
     */
    private void toggleExtensionStatusWithSttSend(ExtensionStatus status) {
        toggleExtensionStatusWithTargetStatus(status, ExtensionStatus.STT_SEND);
    }

    /**
     * 单击视图反转工作状态
     */
    private void toggleExtensionStatusWithHide(ExtensionStatus status) {
        toggleExtensionStatusWithTargetStatus(status, ExtensionStatus.HIDE);
    }


    /**
     * A toggle: if the clicked status is already current, the panel goes to targetStatus,
     * otherwise to the clicked status. For example, with the plus button and target HIDE: from
     * HIDE a tap opens PLUS, and a second tap returns to HIDE.
     */
    private void toggleExtensionStatusWithTargetStatus(ExtensionStatus status, ExtensionStatus targetStatus) {
        if (status == null || targetStatus == null) {
            return;
        }
        if (status.equals(mCurrentExtensionStatus)) {
            setExtensionStatus(targetStatus);
        } else {
            setExtensionStatus(status);
        }
    }

    /**
     * 设置扩展功能状态，并根据状态对视图和语音识别内核做出处理
     *
     * @param extensionStatus 目标状态
     */

    private void setExtensionStatus(ExtensionStatus extensionStatus) {
        // A null status or an active recording drops the request without touching any of the three
        // status fields.
        if (extensionStatus == null || mInterceptStatusChange) {
            return;
        }
        // 保留状态，用于点击事件附加逻辑
        mLastExtensionStatus = mCurrentExtensionStatus;
        // 设置当前状态变更
        mCurrentExtensionStatus = extensionStatus;

        // 默认输入面板
        if (ExtensionStatus.STT_SEND.equals(extensionStatus)) {
            // STT_SEND makes stt sending the default; INPUT, EMOJI, ALBUM and VOICE reset the
            // default to INPUT; HIDE, PLUS and STT_EDIT keep it. So in stt-send mode, opening PLUS
            // keeps the stt area visible, and the plus button toggles back to STT_SEND.
            mDefaultInputStatus = ExtensionStatus.STT_SEND;
        } else if (ExtensionStatus.INPUT.equals(extensionStatus)
                || ExtensionStatus.EMOJI.equals(extensionStatus)
                || ExtensionStatus.ALBUM.equals(extensionStatus)
                || ExtensionStatus.VOICE.equals(extensionStatus)) {
            mDefaultInputStatus = ExtensionStatus.INPUT;
        }
        // 调整被管理的视图
        switchViewByCurrentStatus();

        // 切换Grid底部快捷导航
        if (mExtensionShortcut != null) {
            // Moves the shortcut highlight to the entry that matches the new status.
            mExtensionShortcut.resetCheck(extensionStatus);
        }
        // This runs last, so the views are already switched when recognition is stopped.
        prepareEnginesForCurrentStatus(extensionStatus);
    }

    /**
     * 对切换过来的状态，进行处理
     *
     * @param status 当前状态
     */
    private void prepareEnginesForCurrentStatus(ExtensionStatus status) {
        if (mSttKernal != null) {
            if (ExtensionStatus.STT_SEND.equals(status)) {
                // Entering STT_SEND makes this view the recognition listener, so its results are
                // sent directly by onResult; other panels can take over through handler message 6.
                // After that, any active listening is stopped, so every status change ends the
                // current recognition session.
                mSttKernal.setViewListener(this);
            }
            //不论当前状态如何，都停止stt监听
            if (mSttKernal.isListening()) {
                mSttKernal.stopListening();
            }
        }
    }

    /**
     * 根据当前选择的状态切换Fragment
     */
    private void switchExtensionByCurrentStatus() {
        try {
            // The map is built lazily here if init has not built it yet.
            if (mExtensionMap == null) {
                initExtensions();
            }
            if (mFragmentManager != null) {
                FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
                for (BaseChatExtensionFragment extension : mExtensionMap.values()) {
                    // values() contains the shared EmptyFragment once per status it serves, so it
                    // is shown or hidden, and gets onVisiabilityChanged, several times in one
                    // transaction. The other fragments are handled once each.
                    if (extension.equals(mExtensionMap.get(mCurrentExtensionStatus))) {
                        mTransaction.show(extension);
                        extension.onVisiabilityChanged(true);
                    } else {
                        mTransaction.hide(extension);
                        extension.onVisiabilityChanged(false);
                    }
                }
                mTransaction.commitAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据当前状态调整视图
     * 1、输入法与功能区的切换
     * 2、LlEditContainer,VoiceRecord 切换文字状态和语音状态
     * 3、Plus按钮的高亮显示 --PLUS
     * 4、BtnVoice的图片和视图显示状态
     */
    private void switchViewByCurrentStatus() {
        // checkStt runs after checkVoice on purpose: in the stt direct-send layouts it overrides
        // the edit container visibility that checkVoice has just set.
        hideInputGuideArea();
        checkHide();
        checkInput();
        checkVoice();
        checkPlus();
        checkStt();
    }

    private void checkHide() {
        //非隐藏状态时回调一个监听，主要用于标志是否在编辑状态
        if (!ExtensionStatus.HIDE.equals(mCurrentExtensionStatus)) {
            // Every status except HIDE reports an edit click to the host listener, including
            // repeated changes between panels.
            if (onEditClickListener != null) {
                onEditClickListener.onEditClick();
            }
        }
    }


    private void checkInput() {
        //涉及输入状态时，平滑显示或隐藏键盘
        if (ExtensionStatus.INPUT.equals(mLastExtensionStatus) || ExtensionStatus.INPUT.equals(mCurrentExtensionStatus)) {
            if (ExtensionStatus.INPUT.equals(mCurrentExtensionStatus)) {
                if (!InputHeightUtil.isSoftInputOnShow(mActivity)) {
                    mEditTextContent.requestFocus();
                    showInputSmoothly();
                }
            } else {
                hideInputSmoothly();
            }
        } else {
            //非输入状态之间的切换，直接切换功能页
            hideInputImmidiatelyIfNeeded();
            setProperContainerHeight();
            switchExtensionByCurrentStatus();
        }
    }

    private void checkVoice() {
        //这个只负责Voice按钮的切换和显示
        if (ExtensionStatus.VOICE.equals(mCurrentExtensionStatus)) {
            // VOICE swaps the text field row for the press-to-talk button; every other status
            // restores the row.
            mBtnVoiceRecord.setVisibility(View.VISIBLE);
            mLlEditContainer.setVisibility(View.GONE);

        } else {
            mBtnVoiceRecord.setVisibility(View.GONE);
            mLlEditContainer.setVisibility(View.VISIBLE);
        }
    }

    private void checkPlus() {
        //这个只负责Plus按钮的图片
        if (mBtnPlus != null) {
            // While PLUS is current, the button shows the hide drawable so a second tap reads as
            // closing the panel.
            mBtnPlus.setImageDrawable(XNThemeManager.getDrawable(ExtensionStatus.PLUS.equals(mCurrentExtensionStatus) ? R.drawable.nt_chat_btn_hide : R.drawable.nt_chat_btn_plus));
        }
    }

    /**
     * 改变stt相关视图的显示状态
     */
    private void checkStt() {
        //以下情况显示stt直接发送区域：
        // 1、当前状态属于发送状态
        // 2、当前状态属于Plus状态，但是默认状态是stt发送状态
        // 3、属于隐藏状态，但是默认状态是stt发送状态
        if (ExtensionStatus.STT_SEND.equals(mCurrentExtensionStatus) || (ExtensionStatus.PLUS.equals(mCurrentExtensionStatus) && ExtensionStatus.STT_SEND.equals(mDefaultInputStatus)) ||
                (ExtensionStatus.HIDE.equals(mCurrentExtensionStatus) && ExtensionStatus.STT_SEND.equals(mDefaultInputStatus))) {
            // The stt direct-send layout appears for STT_SEND, and also for PLUS or HIDE when
            // STT_SEND is the default. The edit container is made INVISIBLE rather than GONE, so
            // it keeps its space in the layout while the stt controls are shown.
            mBtnVoice.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_chat_keyboard2));
            mBtnSttDirect.setVisibility(View.VISIBLE);
            mCv.setVisibility(View.VISIBLE);
            mLlEditContainer.setVisibility(View.INVISIBLE);
            mEditTextContent.setVisibility(View.GONE);
        } else {
            //其他状态都按该逻辑走
            if (ExtensionStatus.STT_EDIT.equals(mCurrentExtensionStatus)) {
                // STT_EDIT shows the normal text row without the direct-send controls, but keeps
                // the keyboard icon on the voice button.
                mBtnVoice.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_chat_keyboard2));
                mBtnSttDirect.setVisibility(View.GONE);
                mCv.setVisibility(View.GONE);
                mLlEditContainer.setVisibility(View.VISIBLE);
                mEditTextContent.setVisibility(View.VISIBLE);
            } else {
                // This branch does not touch mLlEditContainer, so the visibility checkVoice chose
                // (GONE in VOICE, VISIBLE otherwise) stays.
                mBtnVoice.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_chat_btn_stt));
                mBtnSttDirect.setVisibility(View.GONE);
                mCv.setVisibility(View.GONE);
                mEditTextContent.setVisibility(View.VISIBLE);
            }
        }
    }


    //- 核心功能区内：对各个View的布局调整，有关隔层头AboveElement的高度变化

    /**
     * 在切换到输入状态时候，显示输入键盘
     */
    private void showInputSmoothly() {

        // 固定隔层头的高度
        enableAboveElementStretch(false);
        // 请求显示键盘输入框
        mInputMethodManager.showSoftInput(mEditTextContent, InputMethodManager.SHOW_IMPLICIT);
        // 切换当前Extension
        switchExtensionByCurrentStatus();

        //延时释放隔层头高度
        postDelayed(mAboveHeightReleaseShowInput, VersionUtil.lowerThan(23) ? 250 : 200);

    }

    /**
     * 切换到其他状态时候，进行过渡和关闭键盘操作
     */
    private void hideInputSmoothly() {

        // 固定隔层头的高度
        enableAboveElementStretch(false);

        // The above element's height was frozen just before this, so the area above does not jump
        // while the keyboard retracts. The release runnable restores stretching and then shows the
        // fragment for the new status.
        mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        //延时释放隔层头高度
        postDelayed(mAboveHeightReleaseHideInput, VersionUtil.lowerThan(23) ? 250 : 50);

    }

    /**
     * 键盘显示时立即隐藏输入法
     */
    private void hideInputImmidiatelyIfNeeded() {
        // The keyboard is hidden only when InputHeightUtil reports it showing, so changes between
        // panels do not call the input method for nothing.
        if (InputHeightUtil.isSoftInputOnShow(mActivity)) {
            mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Delegates to the fragment of the current status; it does nothing before the map exists.
     */
    private void setProperContainerHeight() {

        if (mExtensionMap != null) {
            BaseChatExtensionFragment fragment = mExtensionMap.get(mCurrentExtensionStatus);
            if (fragment != null) {
                fragment.requestDefaultContainerHeight();
            }
        }
    }

    /**
     * 隔层头需要调整权重和高度时候调用此方法
     *
     * @param stretch true：给隔层头的高度权重为1，且高度为0，即拉伸填充剩余空间。false：权重为0，高度固定为当前高度。
     */
    private void enableAboveElementStretch(boolean stretch) {
        // Only LinearLayout parameters are handled. Freezing copies the element's measured height
        // with weight 0, so its size does not change; releasing sets height 0 and weight 1 so it
        // fills the remaining space again. For example, a 900 px element gets height 900 and
        // weight 0 until it is released.
        if (mAboveElement != null) {
            ViewGroup.LayoutParams lp = mAboveElement.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
                params.weight = stretch ? 1 : 0;
                params.height = stretch ? 0 : mAboveElement.getHeight();
                mAboveElement.setLayoutParams(params);
            }
        }
    }

    private void switchFunctionHeight(float weight) {
        try {
            // 强制固定功能区容器高度
            ViewGroup.LayoutParams lp = mExtensionContainer.getLayoutParams();
            // The requested value is in dp and is converted to pixels for this device before it is
            // forced onto the container. It arrives through handler message 1.
            lp.height = XNUIUtils.dp2px(getContext().getApplicationContext(), weight);
            mExtensionContainer.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //- 语音相关

    private boolean checkPermission() {
        // 语音识别所需权限
        String[] perms = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // A result of 0 means granted. A result of 2 or more shows the authority toast, and any
        // other value fails silently. The result is stored in mPermissionGranted and also
        // returned.
        int result = PermissionUtil.checkPermission(mActivity, perms);
        if (result == 0) {
            mPermissionGranted = true;
        } else if (result >= 2) {
            ToastUtils.getInstance().showToast(mContext, R.string.xn_toast_authority);
            mPermissionGranted = false;
        } else {
            mPermissionGranted = false;
        }
        return mPermissionGranted;
    }

    //- 其他应承逻辑

    /**
     * 检查view是否不可点击
     */
    private boolean isNotClickable(View v) {
        //获取当前会话信息
        final NConversationManager ntm = NSDKMsgUtils.getInstance().getConversationManager();
        // 拦截状态变化中或按住录音时不可点击
        if (mInterceptStatusChange || ntm == null || ntm.isTouchVoice) {
            // Clicks are refused while changes are blocked, when there is no conversation, and
            // while the voice button is held.
            return true;
        }

        // A queued conversation with waiterType 1 refuses the click and shows the queuing toast;
        // any other queued state falls through to the video chat check.
        if (ntm.isQueuing && ntm.waiterType == 1) {
            ToastUtils.getInstance().showBottomToast(getContext().getApplicationContext(), getContext().getResources().getString(R.string.xn_queuing_toast));
            return true;
        }

        // 视频聊天进行中不可点击
        return VideoChatProxy.getInstance().isStarting();

    }

    private void sendNormalMsg() {
        if (mEditTextContent != null) {

            // The raw text is read here and trimmed later, in sendNormalMsg.
            String content = mEditTextContent.getText().toString();
            sendNormalMsg(content);
        }
    }

    private void sendNormalMsg(String content) {
        //删除联想信息
        hideInputGuideArea();
        // Only null or zero-length text shows the error toast; any other content is trimmed before
        // the length rules in checkMsgLenth.
        if (!TextUtils.isEmpty(content)) {
            checkMsgLenth(content.trim());
        } else {
            //如果是空的，不发送消息
            try {
                // The toast uses GlobalUtilFactory.appContext, so it can appear even when this
                // view's context is gone; a missing string resource is caught and printed.
                Toast.makeText(GlobalUtilFactory.appContext, GlobalUtilFactory.appContext.getResources().getString(R.string.xn_toast_errorinput), Toast.LENGTH_SHORT).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // 超长文本确认后，按每段400字分批发送
    private XNGeneralDialog.OnCustomDialogListener moreText = new XNGeneralDialog.OnCustomDialogListener() {
        @Override
        public void back(String msg) {

        }

        @Override
        public void confirm(String msg) {
            // Any batch already running is cancelled first. The confirmed text is read again from
            // the edit text and split into pieces of 400 characters: 950 characters give size 2 +
            // 1 = 3, and ticks 1, 2 and 3 send [0,400), [400,800) and [800,950). The listener
            // expects implementNumber to count from 1 to size.
            if (xnTimer != null) {
                xnTimer.cancel();
                final String string = mEditTextContent.getText().toString();
                final int size = (string.length() / 400) + ((string.length() % 400 == 0) ? 0 : 1);
                xnTimer.intervalTimeEnd(500, size, new XNTimer.OnIntervalTimeEndListener() {
                    @Override
                    public void OnIntervalTimeEnd(int implementNumber) {
                        try {
                            if (implementNumber == size) {
                                NSDKMsgUtils.getInstance().sendTextMsg(string.substring((implementNumber - 1) * 400, string.length()));
                            } else {
                                NSDKMsgUtils.getInstance().sendTextMsg(string.substring((implementNumber - 1) * 400, implementNumber * 400));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The text was already copied into the final string, so clearing the field here
                // does not affect the pieces sent on later ticks.
                mEditTextContent.setText("");
            }
        }
    };

    /**
     * One timer is shared by all batches, so confirming a new long message cancels any batch still
     * running.
     */
    private XNTimer xnTimer = new XNTimer();

    private void checkMsgLenth(String content) {

        // More than 1000 trimmed characters are refused with a toast, and the text stays in the
        // field. From 401 to 1000 a confirmation dialog leads to moreText.confirm. 400 or fewer
        // are sent at once and the field is cleared. For example, 650 characters open the dialog.
        if (content.length() > 1000) {
            ToastUtils.getInstance().showToast(getContext().getApplicationContext(), getContext().getResources().getString(R.string.xn_inputtext_size));

        } else if (content.length() > 400) {
            String closewin = getResources().getString(R.string.xn_app_more_text);
            String confirm = getResources().getString(R.string.xn_custom_send);
            String cancel = getResources().getString(R.string.xn_cancel);
            XNGeneralDialog xnDialog = new XNGeneralDialog(mActivity, R.style.XNDialog);
            xnDialog.builder(xnDialog,
                    closewin,
                    confirm,
                    cancel,
                    moreText).show();
        } else {
            NSDKMsgUtils.getInstance().sendTextMsg(content);
            mEditTextContent.setText("");
        }

    }

    /**
     * Called from the text watcher on every change; empty text is not sent.
     */
    private void sendPredictMsg(CharSequence msg) {
        final String msgcontent = msg.toString();
        if (!TextUtils.isEmpty(msgcontent)) {
            NSDKMsgUtils.getInstance().sendPredictMsg(msgcontent);
        }
    }


    /**
     * The transfer button and the transfer plus function both send the switch message and then
     * hide the panel.
     */
    private void sendRobotSwitchMsgLimited() {
        sendRobotSwitchMsgNormal();
        hide();
    }

    private void sendRobotSwitchMsgNormal() {
        NLogger.t("输入面板").i("Send switch robot to hum msg");
        NSDKMsgUtils.getInstance().sendRobotSwitchMsg();
    }

    //- 接口全部实现


    @Override
    public void init(@NonNull FragmentActivity activity, View aboveElement ) {
        // The order matters: the activity and above element come first, then the FragmentManager,
        // then inflation (which provides the edit text and buttons). After that come the voice and
        // stt engines, the fragments (which need the manager and the edit text), the listeners
        // (which need the views and the kernel), the suggestion list, and finally the default
        // fragment.
        mContext = activity;

        mActivity = activity;
        mAboveElement = aboveElement;

        initFragmentManager();
        initView();
        initVoiceKernal();
        initSttKernal();
        initExtensions();   //初始化功能 加号
        initListener();
        initInputGuide();
        switchExtensionByCurrentStatus();//设置默认面板

        mHasFinishedInit = true;
    }

    @Override
    public void updateConfig() {
        try {
            // Every call first builds the robot set with transfer; refreshRobotStatus later
            // narrows it using the real conversation values.
            updateFuncsInPlus(true, true);
            // 只在第一次更新配置时初始化快捷栏和stt模式
            synchronized (this) {
                // The lock and the flag make the shortcut bar and stt mode initialise only on the
                // first call; the fragment swap that follows applies the status chosen by
                // initSttMode.
                if (!mIsFirstUpdateOfConfig) {
                    initFuncShortcut();
                    initSttMode();
                    mIsFirstUpdateOfConfig = true;
                    // 按默认状态展示功能
                    switchExtensionByCurrentStatus();
                }
            }

            // Shortcut data is refreshed on every call, after the one-time initialisation.
            updateFuncsShortcut();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasFinishedInit() {
        return mHasFinishedInit;
    }

    @Override
    public boolean isHide() {
        // Returns false only when the current status is INPUT and the keyboard is actually
        // showing; any open panel other than the keyboard counts as hidden.
        return mCurrentExtensionStatus == null || !ExtensionStatus.INPUT.equals(mCurrentExtensionStatus) || !InputHeightUtil.isSoftInputOnShow(mActivity);
    }

    @Override
    public boolean hide() {
        // This always returns false and also clears the suggestions. mInputGuideAdapter is used
        // without a null check, so init must have run first.
        setExtensionStatus(ExtensionStatus.HIDE);
        mInputGuideAdapter.updateData("", mEmptyInputGuideList);
        return false;
    }

    @Override
    public void refreshEvaluateFunction(boolean ishasevaluate) {
        // The evaluation state is stored first, and the shortcut bar is then rebuilt from the
        // updated list; any exception is only logged.
        try {
            if (ishasevaluate) {
                NChatUIUtil.getIns().setEvaluateSuccess(getContext().getApplicationContext());
            } else {
                NChatUIUtil.getIns().refreshEvaluateSuccess(getContext().getApplicationContext());
            }
            if (mExtensionShortcut != null) {
                mExtensionShortcut.setData(NChatUIUtil.getIns().getChatBottomList(mActivity));
            }

        } catch (final Exception e) {
            NLogger.e("评价回调" + e.toString());
        }
    }


    @Override
    public void setTextToEdit(String msg) {
        // Text is ignored while the panel is in INPUT, and also when msg is exactly "."; msg must
        // not be null. Setting the text fires mTextWatcher.
        if (!ExtensionStatus.INPUT.equals(mCurrentExtensionStatus) && !msg.equals(".")) {
            if (mEditTextContent != null) {
                mEditTextContent.setText(msg);
            }
        }
    }

    @Override
    public String getTextFromEdit() {
        // Returns the trimmed text, or "" without a field; getEditContent returns untrimmed text
        // or null.
        return mEditTextContent == null ? "" : mEditTextContent.getText().toString().trim();
    }

    @Override
    public void destroy() {
        // Pending handler messages and runnables, including the keyboard-height checks from
        // initListener, are dropped first. Afterwards the activity and edit text are null, so
        // destroy has to be the last call made on this view.
        mExtensionHandler.removeCallbacksAndMessages(null);
        fixInputMethodManagerLeak(mActivity);
        mEditTextContent.removeTextChangedListener(mTextWatcher);
        TextKeyListener.clear(mEditTextContent.getText());
        mEditTextContent.setHint(null);
        mEditTextContent.setOnTouchListener(null);
        onTouchListener = null;
        mActivity = null;
        mEditTextContent = null;
    }

    /**
     * 修复InputMethodManager持有View引起的内存泄漏
     *
     * @param destContext 要销毁的context
     */
    private void fixInputMethodManagerLeak(Context destContext) {

        // Uses reflection on three hidden InputMethodManager fields. Each one that holds a View
        // from the destroyed context is set to null. The loop stops at the first View that belongs
        // to another context. A field that is missing or inaccessible throws, is caught, and the
        // loop continues.
        if (destContext == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) destContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) {
            return;
        }

        String[] arr = new String[]{"mCurRootView", "mServedView", "mNextServedView"};
        Field f = null;
        Object obj_get = null;
        for (String param : arr) {
            try {

                f = imm.getClass().getDeclaredField(param);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }

                obj_get = f.get(imm);
                if (obj_get != null && obj_get instanceof View) {
                    View v_get = (View) obj_get;
                    if (v_get.getContext() == destContext) { // 被InputMethodManager持有引用的context是想要目标销毁的
                        f.set(imm, null); // 置空，破坏掉path to gc节点
                    } else {
                        // 不是想要目标销毁的，不要处理，也就不用继续for循环了
                        break;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }

    @Override
    public void onOutClick() {
        // A tap outside the panel hides it, except in STT_SEND and VOICE, where the recording
        // controls stay open.
        NLogger.t("输入面板").i("On out area clicked, the pannel should hide key board or funcs area for other extensions");
        // 语音识别发送状态和语音面板不关闭面板
        if (!ExtensionStatus.STT_SEND.equals(mCurrentExtensionStatus) && !ExtensionStatus.VOICE.equals(mCurrentExtensionStatus)) {
            hide();
        }
    }

    @Override
    public void refreshRobotStatus() {
        // The plus functions and shortcut grid are rebuilt for the current waiter before observers
        // of CHAT_ROBOT_CHANGE are notified.
        switchViewByRobot();
        //通知机器人状态变化
        ObserverTools.getInstance(ObMsgBean.CHAT_ROBOT_CHANGE).setMsg(ObMsgBean.CHAT_ROBOT_CHANGE);
    }

    @Override
    public void setNavigationbar(String url, String hyperhtml) {
    }

    @Override
    public String getEditContent() {
        // Returns the raw text, or null when the field is gone.
        return mEditTextContent != null ? mEditTextContent.getText().toString() : null;
    }

    @Override
    public void onGuideUpdate(InputGuideBean bean) {
        // bean must not be null; its keyword and list replace the adapter data.
        if (mLvGuide != null && mInputGuideAdapter != null) {
            mInputGuideAdapter.updateData(bean.getKeyword(), bean.getGuideList());
        }
    }

    @Override
    public void replaceEditContentByGuideItem(String guideItem) {
        // 不直接发送的，就把联想结果填入编辑栏
        if (mEditTextContent != null) {
            // setText fires mTextWatcher, so the filled-in suggestion is sent as a predict message
            // and queried again; onItemClick clears the list right after.
            mEditTextContent.setText(guideItem);
        }
    }

    /**
     * Guide items follow the same empty check and length limits as typed messages.
     */
    @Override
    public void sendGuideItem(String guideItem) {
        // 直接发送的，走直接发送逻辑
        sendNormalMsg(guideItem);
    }

    @Override
    public void hideInputGuideArea() {
        if (mInputGuideAdapter != null) {
            // Clearing reuses the shared empty list with an empty keyword.
            mInputGuideAdapter.updateData("", mEmptyInputGuideList);
        }
    }


    //- STT 语音识别接口

    @Override
    public void onIFlyDestroy() {

    }

    @Override
    public void onInit(int code) {


    }

    @Override
    public void onVolumeChanged(int value) {
        // Raw volume values from the recogniser drive the wave view.
        if (mWv != null) {
            mWv.input(value);
        }
    }

    @Override
    public void onBeginOfSpeech() {

        // mIsOnStt is what the stt button reads to decide between stopping and starting. The
        // buffer is reset here so results from a previous session are not prefixed.
        mIsOnStt = true;
        mSttResultStr = "";

        if (mWv != null) {
            mWv.startPhaseShifting();
        }
        if (mBtnSttDirect != null && mSttAnim != null) {
            mBtnSttDirect.setImageDrawable(mSttAnim);
            if (!mSttAnim.isRunning()) {
                mSttAnim.start();
            }
        }
        if (mCv != null) {
            mCv.start();
        }
    }

    @Override
    public void onEndOfSpeech() {

        // The idle drawable replaces the running animation, and the wave and column views stop,
        // which mirrors onBeginOfSpeech.
        mIsOnStt = false;

        if (mWv != null) {
            mWv.stopPhaseShifting();
        }
        if (mBtnSttDirect != null) {
            mBtnSttDirect.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_voice_stt_small_idle));
        }
        if (mSttAnim != null && mSttAnim.isRunning()) {
            mSttAnim.stop();
        }
        if (mCv != null) {
            mCv.stop();
        }
    }

    @Override
    public void onResult(String msg, boolean isNowHasNextData) {

        // Recognised text is accumulated while more data follows; the last piece sends the
        // accumulated text as a message and resets the buffer.
        mSttResultStr = String.format("%s%s", mSttResultStr, msg);
        // For example, "hel" with more data pending and then "lo" as the last piece send "hello";
        // if the final buffer is empty, nothing is sent.
        if (!isNowHasNextData && !TextUtils.isEmpty(mSttResultStr)) {
            NSDKMsgUtils.getInstance().sendTextMsg(mSttResultStr);
            mSttResultStr = "";
        }
    }

    @Override
    public void onError(int code) {
        // 20001：网络不可用
        if (code == 20001) {
            ToastUtils.getInstance().showToast(mContext, R.string.xn_voice_error_net_invalid);
        } else {
            // Every code other than 20001 shows the same no-result toast.
            ToastUtils.getInstance().showToast(mContext, R.string.xn_voice_error_no_result);
        }
    }

    @Override
    public void onLost() {

    }

    //- 点击事件处理
    @Override
    public void onClick(View v) {
        // Every accepted click first stops any running recognition. The stt button then starts
        // listening only when mIsOnStt is false and the permissions are granted at that moment.
        if (!isNotClickable(v)) {
            if (mSttKernal != null) {
                mSttKernal.stopListening();
            }
            if (v.getId() == R.id.btn_stt_direct) {//语音转换
                if (VideoChatProxy.getInstance().isStarting()) {
                    ToastUtils.getInstance().showToast(getContext(), getContext().getResources().getString(R.string.xn_toast_chat_video_staring));
                    return;
                }

                if (mSttKernal != null) {

                    if (mIsOnStt) {
                        mSttKernal.stopListening();
                    } else {
                        if (checkPermission()) {
                            mSttKernal.startListening();
                        }
                    }

                }
            } else if (v.getId() == R.id.btn_plus) {//加号
                // The plus button toggles back to the default panel: to STT_SEND in stt-send mode,
                // otherwise to HIDE.
                if (ExtensionStatus.STT_SEND.equals(mDefaultInputStatus)) {
                    toggleExtensionStatusWithSttSend(ExtensionStatus.PLUS);   //功能区域
                } else {
                    toggleExtensionStatusWithHide(ExtensionStatus.PLUS);   //功能区域
                }
            } else if (v.getId() == R.id.btn_voice) {//语音状态转换
                // With the default INPUT, the button toggles between the stt status from
                // getSttStatusByMode and INPUT. With the default STT_SEND, a tap from STT_SEND
                // goes to INPUT and a tap from INPUT returns to STT_SEND. Entering STT_SEND
                // changes the default, so the next tap takes the second branch.
                if (ExtensionStatus.INPUT.equals(mDefaultInputStatus)) {
                    toggleExtensionStatusWithInput(getSttStatusByMode());
                } else {
                    toggleExtensionStatusWithSttSend(ExtensionStatus.INPUT);
                }
            } else if (v.getId() == R.id.btn_send) {//发送按钮
                sendNormalMsg();
            } else if (v.getId() == R.id.btn_transfer) {//转人工按钮
                sendRobotSwitchMsgLimited();
            }
        }
    }

    //- 加号面板默认功能点击处理

    @Override
    public void onDefaultPlusFunctionClick(String functionName) {
        // Names are compared with the localised strings used to build the plus list; camera,
        // video, evaluation, settings and custom functions match nothing here.
        if (TextUtils.isEmpty(functionName) || mContext == null) {
            return;
        }

        if (functionName.equals(mContext.getResources().getString(R.string.xn_function_album))) {
            setExtensionStatus(ExtensionStatus.ALBUM);
        } else if (functionName.equals(mContext.getResources().getString(R.string.xn_function_emoji))) {
            setExtensionStatus(ExtensionStatus.EMOJI);
        } else if (functionName.equals(mContext.getResources().getString(R.string.xn_function_voice))) {
            setExtensionStatus(ExtensionStatus.VOICE);
        } else if (functionName.equals(mContext.getResources().getString(R.string.xn_function_trans))) {
            sendRobotSwitchMsgLimited();
        }

    }

    @Override
    public void onRecordStart() {
        // From the start of a recording until onRecordStop, status changes and clicks are blocked
        // and the screen stays on.
        interceptStatusChange(true);
        mBtnVoiceRecord.setText(R.string.xn_sdk_loosestop);//松开结束
        if (mVoiceRemindPop != null) {
            mVoiceRemindPop.onRecordStart();
        }
    }

    @Override
    public void onRecordStop() {
        interceptStatusChange(false);
        mBtnVoiceRecord.setText(R.string.xn_sdk_presstalk);//按住说话
        if (mVoiceRemindPop != null) {
            mVoiceRemindPop.onRecordStop();
        }
    }

    @Override
    public void onTouchBottom() {
        // onTouchBottom and onTouchTop switch the button label and the popup between two states as
        // the presenter reports the finger position during a recording.
        mBtnVoiceRecord.setText(R.string.xn_sdk_loosestop);//松开结束
        if (mVoiceRemindPop != null) {
            mVoiceRemindPop.onTouchBottom();
        }
    }

    @Override
    public void onTouchTop() {
        mBtnVoiceRecord.setText(R.string.xn_releasetotalk);
        if (mVoiceRemindPop != null) {
            mVoiceRemindPop.onTouchTop();
        }
    }

    @Override
    public void onVolumeChange(int volume) {
        if (mVoiceRemindPop != null) {
            mVoiceRemindPop.onVolumeChange(volume);
        }
    }

    @Override
    public void onTimeUpdate(int totalTime, String timeText) {
        if (mVoiceRemindPop != null) {
            mVoiceRemindPop.onTimeUpdate(totalTime, timeText);
        }
    }

    //- 全局指定的EditText的TextWatcher，handler，以及监听处理
    //- 父Handler作为整个View树的消息中转枢
    /**
     * 输入框内容变化监听
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence mTemp;

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

            // Non-empty text asks the presenter for suggestions, and empty text clears the list. A
            // predict message follows on every change, and sendPredictMsg skips empty text.
            if (mInputGuidePresenter != null) {
                if (!TextUtils.isEmpty(s)) {
                    mInputGuidePresenter.onEditContentChanged(s.toString());
                } else {
                    hideInputGuideArea();
                }
            }
            this.mTemp = s;
            if (s != null) {
                sendPredictMsg(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                //下面判断，改变mBtnSend的显示状态
                String ss = s.toString();
                // Text made only of whitespace keeps the send button invisible.
                if (ss.trim().length() != 0) {
                    mBtnSend.setVisibility(VISIBLE);
                } else {
                    mBtnSend.setVisibility(INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };




    /**
     * The hub for the fragments and the shortcut bar: 0 hides the panel, 1 sets the container
     * height, 2 sets the edit text, 3 toggles with INPUT, 4 sets a status, 5 sets interception, 6
     * replaces the stt listener, 7 and 8 start and stop stt, 9 stops stt and clears suggestions.
     * It is created while the view is constructed, so it uses that thread's looper.
     */
    private Handler mExtensionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://隐藏面板

                    hide();
                    break;
                case 1://切换功能区高度
                    // msg.obj must be a Float; any other type makes the cast throw here, outside
                    // the try in switchFunctionHeight.
                    switchFunctionHeight((float) msg.obj);
                    break;
                case 2://设置输入框文字
                    setTextToEdit((String) msg.obj);
                    break;
                case 3://与输入状态切换
                    toggleExtensionStatusWithInput((ExtensionStatus) msg.obj);
                    break;
                case 4://切换功能状态
                    setExtensionStatus((ExtensionStatus) msg.obj);
                    break;
                case 5://拦截状态变化
                    // The meaning is inverted: arg1 == 0 starts interception, and any other value
                    // ends it.
                    interceptStatusChange(msg.arg1 == 0);
                    break;
                case 6://分发stt监听
                    // A panel can make itself the recognition listener, which replaces the one set
                    // when entering STT_SEND.
                    if (mSttKernal != null && msg.obj instanceof ISttView) {
                        mSttKernal.setViewListener((ISttView) msg.obj);
                    }
                    break;
                case 7://开始stt
                    if (mSttKernal != null) {
                        mSttKernal.startListening();
                    }
                    break;
                case 8://停止stt
                    if (mSttKernal != null) {
                        mSttKernal.stopListening();
                    }
                    break;
                case 9://停止stt并隐藏联想
                    if (mSttKernal != null) {
                        mSttKernal.stopListening();
                    }
                    hideInputGuideArea();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Instance initialisers run before any constructor body, so the list exists before
     * updateFuncsInPlus first uses it.
     */
    private List<FunctionSettingsBody> mCustomFuncList = new ArrayList<>();


    /**
     * Called from checkHide whenever the panel changes to any status other than HIDE.
     */
    public interface OnEditClickListener {
        void onEditClick();
    }

    private OnEditClickListener onEditClickListener;

    /**
     * One listener at a time; passing null stops the callbacks.
     */
    public void setOnEditClickListener(OnEditClickListener onEditClickListener) {
        this.onEditClickListener = onEditClickListener;
    }
}
