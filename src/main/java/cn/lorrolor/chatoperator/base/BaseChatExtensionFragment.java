/*
 * Abstract base for chat input panels that maps the fragment lifecycle onto fixed hooks:
 * initCustomData in onCreate, initView in onCreateView, initListener in onViewCreated, initData
 * once the activity is created and the fragment is user-visible, and recycle in onDestroy. A host
 * supplies a Handler and the EditText through setChatArguments. Subclasses talk back by posting
 * Messages to that Handler with what 0 from requestHide, 1 carrying a float height, or 5 carrying
 * an intercept flag. The hidden state is saved and reapplied when the fragment is recreated.
 */
package cn.lorrolor.chatoperator.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.common.XNScreenTool;

public abstract class BaseChatExtensionFragment extends Fragment implements IChatOperatorEvent {

    protected static final int USER_TYPE_HUM = 100;
    protected static final int USER_TYPE_ROBOT = 200;

    /**
     * 标识键
     */
    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    protected int mUserType = USER_TYPE_HUM;
    protected Handler mControlHandler;
    protected EditText mEditTextToControl;
    protected View mRootView;
    protected Context mContext;
    protected Bundle mBundle;
    /**
     * Set in onActivityCreated; setUserVisibleHint checks it so initData never runs before the
     * view and activity exist.
     */
    protected boolean mViewHasAttached = false;
    /**
     * After each initData run this takes the value of needRefreshData; while it stays true,
     * initData runs again whenever the fragment becomes visible.
     */
    protected boolean mNeedRefreshData = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBundle = getArguments();
        // Arguments may be null when none were set; subclasses receive them before any view
        // exists.
        this.initCustomData(mBundle);
        restoreHiddenStatus(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context is cast to Activity, so this fragment must be inflated with an
        // activity context or the cast throws ClassCastException.
        mContext = inflater.getContext();
        Activity activity = (Activity) mContext;
        XNScreenTool.setCustomDensity(activity, activity.getApplication());

        mRootView = initView(inflater, container, savedInstanceState);
        // The root keeps the params initView gave it; View.setLayoutParams rejects null, so
        // initView must return a view that has params.
        ViewGroup.LayoutParams layoutParams = mRootView.getLayoutParams();
        mRootView.setLayoutParams(layoutParams);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initListener();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewHasAttached = true;
        // Falls back to the application context only if onCreateView never set mContext.
        mContext = mContext == null ? getActivity().getApplicationContext() : mContext;
        // Whichever of this method or setUserVisibleHint first finds both conditions true runs
        // initData; needRefreshData is read first, so a subclass returning false gets exactly one
        // load.
        if (getUserVisibleHint() && mNeedRefreshData) {
            mNeedRefreshData = needRefreshData();
            initData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && mViewHasAttached && mNeedRefreshData) {
            mNeedRefreshData = needRefreshData();
            initData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores only the hidden flag, which restoreHiddenStatus reads back in the next onCreate.
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }

    @Override
    final public void onDestroy() {
        super.onDestroy();
        if (mControlHandler != null) {
            mControlHandler.removeCallbacksAndMessages(null);
        }
        mControlHandler = null;
        mEditTextToControl = null;
        recycle();
    }

    /**
     * 设置属性
     */
    final public void setChatArguments(int userType, Handler controlHandler, EditText editTextToControl) {
        // Until the host calls this, mControlHandler is null and every send helper below drops its
        // message silently.
        this.mUserType = userType;
        this.mControlHandler = controlHandler;
        this.mEditTextToControl = editTextToControl;
    }

    /**
     * 获取当前Fragment的高度请求
     *
     * @return 默认为0.1
     */
    protected float getContainerHeight() {
        return 0.1f;
    }

    public void requestDefaultContainerHeight() {
        // Sends the subclass's height, e.g. 235 for the emoji and camera panels, or 0.1 by
        // default.
        requestContainerHeight(getContainerHeight());
    }

    /**
     * 当前Fragment是否需要重新加载数据
     *
     * @return 默认始终刷新数据
     */
    protected boolean needRefreshData() {
        // Returning true keeps mNeedRefreshData set, so initData reruns each time the fragment
        // becomes visible.
        return true;
    }

    /**
     * No-op hook for subclasses; nothing in this class calls it.
     */
    public void onVisiabilityChanged(boolean visiable) {
    }

    /**
     * @param savedInstanceState 使用hide方式 fragment的恢复问题处理
     */
    private void restoreHiddenStatus(Bundle savedInstanceState) {
        // Runs only on recreation; a fresh fragment has no saved state and keeps its default
        // visibility.
        if (savedInstanceState != null) {
            boolean isSupportHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);

            FragmentTransaction ft = getFragmentManager()
                    .beginTransaction();
            if (isSupportHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    /*------------------------------------------------------------------------以下仅供子类调用--------------------------------------------------------------------------------------*/

    protected final void sendInfoToController(int what, int arg1, int arg2, Object obj) {
        if (mControlHandler != null) {
            NLogger.t("输入面板").i("what : " + what + ", arg1 : " + arg1 + ", arg2 : " + arg2 + ", obj : " + obj);
            // Message.obtain takes a pooled message whose target is this handler and fills what,
            // arg1, arg2 and obj.
            mControlHandler.sendMessage(Message.obtain(mControlHandler, what, arg1, arg2, obj));
        }
    }

    protected final void requestContainerHeight(float height) {
        // The float height is boxed into obj, so the receiver must unbox it as a Float.
        sendInfoToController(1, 0, 0, height);
    }

    protected final void requestHide() {
        sendInfoToController(0, 0, 0, null);
    }

    /**
     * 需要ChatOperator的拦截器进行处理 点击拦截器主动的拦截或放行事件
     *
     * @param isInterceptAction
     */
    protected final void requestInterceptStatusChange(boolean isInterceptAction) {
        // Inverted encoding: arg1 is 0 to intercept the event and 1 to let it through.
        sendInfoToController(5, isInterceptAction ? 0 : 1, 0, null);
    }

    /*------------------------------------------------------------------------以下需要子类重写--------------------------------------------------------------------------------------*/

    /**
     * 初始化数据
     *
     * @param builder
     */
    protected void initCustomData(Bundle builder) {
    }

    /**
     * 创建View
     *
     * @param inflater
     * @param conteiner
     * @param savedInstanceState
     */
    protected abstract View initView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState);

    /**
     * 为控件添加点击事件
     */
    protected void initListener() {
    }

    /**
     * 刷新数据
     */
    protected void initData() {
    }

    /**
     * 回收相关的数据和信息
     */
    protected void recycle() {
    }
}
