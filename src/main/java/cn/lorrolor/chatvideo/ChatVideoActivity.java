/*
 * Runs the in-call video screen on top of VideoChatProxy. onCreate binds the views and moves the
 * local preview into a FloatingWindow. initData then joins the channel with the global
 * videoTaskId. If the proxy already reports a running call, it attaches the remote view and
 * replays the saved camera and mic states; otherwise it checks permissions. Proxy status callbacks
 * are posted to the UI thread to update the containers, and a CHAT_VIDEO_TIME observer feeds the
 * elapsed-time label. Camera, microphone and camera-side flags are mirrored into the shared
 * NConversationManager, where initData reads them back.
 */
package cn.lorrolor.chatvideo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.TimeTool;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNUIUtils;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.utils.permisions.PermisionUtils;
import cn.lorrolor.videochat.IChatVideoStatusChangeListener;
import cn.lorrolor.videochat.VideoChatProxy;

import com.lorrolor.xnchatui.R;

public class ChatVideoActivity extends NBaseActivity implements IChatVideoStatusChangeListener, View.OnClickListener, View.OnTouchListener, ObserverTools.OnObserverToolListener {
    private FrameLayout remoteContainer;
    private TextView cameraChangeTv;
    private  TextView voiceChangeTv;
    private  TextView reversCameraTv;
    private FrameLayout localContainer;
    private ViewGroup nt_base_layout;
    /**
     * Process-wide proxy from VideoChatProxy.getInstance(); initData registers this activity as
     * its status listener through init.
     */
    private VideoChatProxy instance;
    /**
     * Shared conversation state; isOpenCamera, isOpenMicrophone and isReversalCamra are written by
     * the click handlers and read back by initData.
     */
    private NConversationManager conversationManager;
    private  TextView kfName;
    private View bottomParent,bottomParent2;
    private FloatingWindow floatingView;
    private TextView timeTv;
    /**
     * Read only by lightSwitch on API 23 and above.
     */
    private CameraManager manager;
    /**
     * Legacy camera handle held between lighting and turning off the torch below API 23; null
     * while no handle is held.
     */
    private Camera m_Camera = null;
    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, unlike VideoWaitingActivity.startActivity, and the
     * callers shown pass an Activity as context.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ChatVideoActivity.class);
        context.startActivity(intent);

    }



    @Override
    protected int initLayout() {
        return R.layout.nt_activity_chat_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();

    }

    private void initView() {
        remoteContainer = (FrameLayout) findViewById(R.id.remote_video_view_container);
        cameraChangeTv = (TextView) findViewById(R.id.tv_chat_camera_change);
        voiceChangeTv = (TextView) findViewById(R.id.tv_chat_voice_change);
        reversCameraTv = (TextView) findViewById(R.id.tv_chat_revers_camera);
        localContainer = (FrameLayout) findViewById(R.id.local_video_view_container);
        nt_base_layout = findViewById(R.id.nt_base_layout);
        kfName = findViewById(R.id.tv_chat_video_kf_name);
        bottomParent = findViewById(R.id.ll_bottom_parent);
        bottomParent2 = findViewById(R.id.ll_bottom_parent2);
        timeTv = findViewById(R.id.tv_chat_video_time);
        localContainer.setOnClickListener(this);
        remoteContainer.setOnClickListener(this);
        // Schedules the first auto-hide of both control bars, 5 s after the screen opens.
        hideBottomButton();
        floatingView = new FloatingWindow(this);
        // The container has to leave its current parent first, since a View can have only one
        // parent before it is handed to the floating window.
        nt_base_layout.removeView(localContainer);
        floatingView.initFloatWindow(localContainer, XNUIUtils.dip2px(this, 95), XNUIUtils.dip2px(this, 170));
        floatingView.showFloatWindow();

    }

    private void initData() {
        conversationManager =  NSDKMsgUtils.getInstance().getConversationManager();
        kfName.setText(conversationManager.waitername);
        String token = GlobalUtilFactory.getGlobalUtil().videoTaskId;
        instance = VideoChatProxy.getInstance();

        // init must come before setupLocalVideo and joinChannel, because it registers this
        // activity for the status callbacks handled below.
        instance.init(getApplicationContext(), this);
        instance.setupLocalVideo(this, localContainer);
        instance.joinChannel(token);
        ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO_TIME).addXNObserver(this,this);
        // When the proxy reports isStarting(), the remote view is attached at once rather than in
        // onFirstRemoteVideoDecoded. The saved states are then replayed: each button starts
        // unselected, so one call of its click handler turns that device off to match a false
        // flag.
        if ( instance.isStarting()){
            instance.setupRemoteVideo(getBaseContext(),remoteContainer);
            if (!conversationManager.isOpenCamera) {//初始化
                onLocalVideoMuteClicked(cameraChangeTv);
            }
            if (!conversationManager.isOpenMicrophone) {
                onLocalAudioMuteClicked(voiceChangeTv);
            }


        }else {
            // Otherwise only the permission check runs here; the remote view is attached later,
            // when onFirstRemoteVideoDecoded fires.
            checkPersimission();
        }

    }

    /**
     * Below API 23 there are no runtime permissions, so camera usability and audio are probed
     * directly. From 23 on, camera, storage and audio are requested through XNSDKUICore with
     * request code 200, and a return of 1 is handled as failure.
     */
    private void checkPersimission() {

        if (Build.VERSION.SDK_INT < 23) {
            boolean isoPen = PermisionUtils.cameraIsCanUse();
            if (!isoPen || PermisionUtils.checkAudioPermission(context)) {
                permissionFail();
                return;
            }
        }
        String[] permission = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        int check = XNSDKUICore.getInstance().setPermissions((Activity) context, 200, permission);

        if (check == 1) {
            permissionFail();
        }
    }


    /**
     * Shows the missing-permission toast and closes the call screen.
     */
    private void permissionFail() {
        ToastUtils.getInstance().showToast(context, context.getResources().getString(R.string.xn_toast_videoauthority));
        finish();
    }


    /**
     * The selected state means the camera is off, and it drives the proxy mute flag, the label,
     * the icon and every SurfaceView in the local container. isOpenCamera stores the inverse.
     * Example: an unselected button becomes selected, muteLocalVideoStream(true) is sent, the
     * local SurfaceView goes GONE and isOpenCamera becomes false.
     */
    public void onLocalVideoMuteClicked(View view) {
        TextView iv = (TextView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
        } else {
            iv.setSelected(true);
        }
        VideoChatProxy.getInstance().muteLocalVideoStream(iv.isSelected());
        iv.setText(iv.isSelected() ? getString(R.string.xn_video_open_camera) : getString(R.string.xn_video_close_camera));
        iv.setCompoundDrawablesWithIntrinsicBounds(0,iv.isSelected()?R.drawable.nt_video_chat_video_open: R.drawable.nt_video_chat_video_close,0,0);

        for (int i = 0; i < localContainer.getChildCount(); i++) {
            View childAt = localContainer.getChildAt(i);
            if (childAt instanceof SurfaceView){
                childAt.setVisibility(iv.isSelected()==true?View.GONE:View.VISIBLE);
            }

        }
        conversationManager.isOpenCamera = !iv.isSelected();
    }

    /**
     * Same toggle pattern for the microphone: selected means muted, and isOpenMicrophone keeps the
     * inverse so initData can replay it on a later open.
     */
    public void onLocalAudioMuteClicked(View view) {
        TextView iv = (TextView) view;
        boolean isselect = iv.isSelected();
        if (isselect) {
            iv.setSelected(false);
        } else {
            iv.setSelected(true);
        }
        instance.muteLocalAudioStream(iv.isSelected());
        iv.setText(!iv.isSelected() ?getString(R.string.xn_video_close_voice): getString(R.string.xn_video_open_voice));
        iv.setCompoundDrawablesWithIntrinsicBounds(0,iv.isSelected()?R.drawable.nt_video_chat_voice_open: R.drawable.nt_video_chat_voice_close,0,0);

        conversationManager.isOpenMicrophone = !iv.isSelected();
    }

    /**
     * Flips the saved camera-side flag on each switch so it stays in step with the proxy's camera.
     */
    public void onSwitchCameraClicked(View view) {
        instance.switchCamera();
        conversationManager.isReversalCamra = !conversationManager.isReversalCamra;
    }

    public void onEncCallClicked(View view) {
        leaveVideoChat();
    }

    /**
     * Shared by the hang-up button and onUserOffline; after notifying, it leaves the channel and
     * finishes the screen.
     */
    private void leaveVideoChat() {
        // The agent side is told of the hang-up (3303) with the call's length, read before leaving.
        NSDKMsgUtils.getInstance().leaveVideoChat("挂断", instance.getChatVideoTime());
        instance.levelChannel();
        finish();
    }

    public void onBackClicked(View view) {
        finish();
    }

    /**
     * Attaches the remote view only once the first remote frame is decoded; uid, size and elapsed
     * are not used. View work goes through runOnUiThread so it runs on the main thread whatever
     * thread calls back.
     */
    @Override
    public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.setupRemoteVideo(getBaseContext(),remoteContainer);
            }
        });
    }

    /**
     * When the remote user goes offline, the remote views are cleared and this side hangs up as
     * well, which sends the hang-up notice and finishes.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                remoteContainer.removeAllViews();
                leaveVideoChat();
            }
        });

    }

    @Override
    public void onUserMuteVideo(final int uid, final boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first child is read, and it is cast to SurfaceView, so the container is
                // expected to hold the remote surface at index 0 or nothing.
                SurfaceView surfaceV = (SurfaceView) remoteContainer.getChildAt(0);

                if (surfaceV == null){
                    //对端重新连接进来
                    instance.setupRemoteVideo(getBaseContext(),remoteContainer);
                }else {
                    Object tag = surfaceV.getTag();
                    // The surface tag is compared with the callback uid, and only a match toggles
                    // visibility. Example: tag 7, uid 7 and muted true hides the surface.
                    if (tag != null && (Integer) tag == uid) {
                        surfaceV.setVisibility(muted ? View.GONE : View.VISIBLE);
                    }
                }

            }
        });

    }

    /**
     * Only informs the user; the call is kept open.
     */
    @Override
    public void netError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.getInstance().showBottomToast(ChatVideoActivity.this,getString(R.string.xn_video_net_error));
            }
        });
    }


    /**
     * Only a tap on the remote container shows the control bars and schedules their hiding; taps
     * on the floating local preview change nothing here. Exceptions are printed and swallowed.
     */
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id != R.id.local_video_view_container && id == R.id.remote_video_view_container) {
                bottomParent.setVisibility(View.VISIBLE);
                bottomParent2.setVisibility(View.VISIBLE);
                hideBottomButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 显示下面布局
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shows the bars while a finger is down and schedules hiding on release. Returning false
        // leaves the event unconsumed, so normal click handling still runs.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                bottomParent.setVisibility(View.VISIBLE);
                bottomParent2.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                hideBottomButton();
                break;
            default:
                break;
        }
        return false;
    }

    //5s隐藏下面布局
    private void hideBottomButton() {
        // Earlier posts are not removed, so the first pending one to expire hides the bars.
        // Example: a tap 3 s after opening leaves them shown for about 2 s, when the post from
        // initView fires.
        bottomParent.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomParent.setVisibility(View.GONE);
                bottomParent2.setVisibility(View.GONE);
            }
        }, 5 * 1000);
    }
    //照明灯开关
    private void lightSwitch(boolean light) {
        // A true argument takes the off path: setTorchMode false on API 23 and above, or stopping
        // and releasing the held Camera below it. A false argument takes the on path.
        if (light){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    manager.setTorchMode("0", false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if (m_Camera != null){
                    m_Camera.stopPreview();
                    m_Camera.release();
                    m_Camera = null;
                }

            }
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {

                    //打开手电筒
                    manager.setTorchMode("0", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PackageManager pm = getPackageManager();
                FeatureInfo[] features = pm.getSystemAvailableFeatures();
                // Below API 23 the torch is lit through the legacy Camera only when the device
                // lists FEATURE_CAMERA_FLASH. The handle is opened once and kept in m_Camera so
                // the off path can release it, and preview starts after FLASH_MODE_TORCH is set.
                for (FeatureInfo f : features) {
                    if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) {
                        if (m_Camera == null) {
                            m_Camera = Camera.open();
                        }
                        Camera.Parameters parameters = m_Camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        m_Camera.setParameters(parameters);
                        m_Camera.startPreview();
                    }
                }
            }

        }
    }
    public void onLocalFlashlightClicked(View view){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes only this activity's observers from the CHAT_VIDEO_TIME channel, then tears down
        // the floating window that hosts the local preview.
        ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO_TIME).deleteContextObservers(this);
        if (floatingView != null) {
            floatingView.destroy();
        }
    }

    @Override
    public void onNext(int type, final Object... o) throws Exception {
        // Type 2 refreshes the time label on the UI thread from the proxy's call time, formatted
        // by TimeTool.getTimeStrBySecond. A value of 0 leaves the label unchanged, and other types
        // are ignored.
        switch (type){
            // 视频时间更新
            case 2:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int videoTime = VideoChatProxy.getInstance().getChatVideoTime();
                        if (videoTime != 0){
                            String time = TimeTool.getTimeStrBySecond(videoTime);
                            NLogger.t("声网").i("NtChatAgora   视频时间" + time + videoTime);
                            timeTv.setText(time);
                        }

                    }
                });
                break;
            default:
                break;
        }
    }
}
