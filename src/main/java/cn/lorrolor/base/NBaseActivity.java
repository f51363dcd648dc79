/*
 * Base activity for the SDK's screens, built on the skin library's SkinBaseActivity. onCreate sets
 * up the window (no title, status bar style, custom density) before it inflates the subclass's
 * layout from initLayout. onDestroy undoes the density change and unregisters any receivers.
 * Subclasses can opt into connectivity callbacks through setOnNetWorkListener, which also
 * registers a screen receiver. Both receivers report through checkNetStatus, which maps the active
 * network to the three OnNetWorkListener methods. The context field is shared by toast and
 * checkNetStatus and is set in onCreate and again in onResume.
 */
package cn.lorrolor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNScreenTool;
import cn.lorrolor.utils.common.XNStatusBarUtil;

import solid.ren.skinlibrary.base.SkinBaseActivity;

public abstract class NBaseActivity extends SkinBaseActivity {
    public Context context;
    private ToastUtils toastUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below; Android throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The test is on the package name of the concrete subclass, so host app subclasses outside
        // cn.lorrolor get the dark status bar mode.
        if (this.getClass().getPackage().getName().contains("cn.lorrolor")) {//cn.lorrolor 客服页面  状态栏需要透明化 其他第三方页面状态栏需要根据需求进行调整
            XNStatusBarUtil.transparencyBar(this);// 初始化statusbar
        } else {
            XNStatusBarUtil.StatusBarDarkMode(this);// 初始化statusbar
        }


        // Called before the layout is inflated so the views are built under the adjusted density;
        // onDestroy reverses it with XNScreenTool.restore.
        XNScreenTool.setCustomDensity(this, getApplication());

        this.setContentView(initLayout());

        context = this;
        toastUtils = new ToastUtils();

    }

    private void intGC( ){

        if(GlobalUtilFactory.appStatus==-1){
            handleAnrError();
        }


    }
    public void handleAnrError( ){
        Intent intent1 = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent1 != null) {
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
        }
        System.exit(0);
    }

    /**
     * 初始化布局
     */
    protected abstract int initLayout();

    /**
     * 懒省事
     *
     * @param resId
     * @param <T>
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T $(int resId) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // at the caller's assignment, not here.
        return (T) super.findViewById(resId);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        context = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 显示Toast
     *
     * @param msg
     */
    public void toast(String msg) {
        // Relies on toastUtils and context, both set in onCreate, so it must not be called before
        // onCreate.
        toastUtils.showToast(context, msg);
    }

    @Override
    protected void onDestroy() {
        // Each receiver exists only if its setter ran, so the null checks keep unregisterReceiver
        // from being called with a receiver that was never registered.
        if(networkConnectReceiver != null){
            unregisterReceiver(networkConnectReceiver);
        }
        if(screenBroadcastReceiver != null){
            unregisterReceiver(screenBroadcastReceiver);
        }
        XNScreenTool.restore(this);
        super.onDestroy();
    }

    private BroadcastReceiver networkConnectReceiver;//网络监听
    private BroadcastReceiver screenBroadcastReceiver;//屏幕监听

    /**
     * The receiver is created only on the first call and keeps the listener from that call. Of the
     * three actions it listens for, only SCREEN_ON triggers a network check.
     */
    public void setOnScreenListener(final OnNetWorkListener netWorListener){

        if (screenBroadcastReceiver == null) {
            screenBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                            checkNetStatus(netWorListener);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenBroadcastReceiver,filter);
    }


    /**
     * 设置网络监听事件
     *
     * @param netWorListener
     */
    public void setOnNetWorkListener(final OnNetWorkListener netWorListener) {
        // Like the screen receiver, this one is built once, so later calls keep the first
        // listener. It also registers the screen receiver, so the network state is checked again
        // when the screen turns on.
        if (networkConnectReceiver == null) {
            networkConnectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        checkNetStatus(netWorListener);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkConnectReceiver, filter);

        setOnScreenListener(netWorListener);
    }

    /**
     * There are three outcomes: connected on WIFI calls onWIFI, connected on MOBILE calls
     * onMOBILE, and no active or connected network calls onERROR. A connected network of any other
     * type name, or a missing ConnectivityManager, calls nothing. Exceptions, including a null
     * listener or context, are printed and swallowed.
     */
    protected void checkNetStatus(OnNetWorkListener netWorListener){
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    String type = activeNetwork.getTypeName();
                    if (type.equalsIgnoreCase("WIFI")) {
                        netWorListener.onWIFI();
                    } else if (type.equalsIgnoreCase("MOBILE")) {
                        netWorListener.onMOBILE();
                    }
                } else {
                    netWorListener.onERROR();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    public interface OnNetWorkListener {
        //无网络
        void onERROR();

        //wifi
        void onWIFI();

        //数据流量
        void onMOBILE();
    }

}
