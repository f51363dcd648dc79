/*
 * Shows the ringing screen before a video call, either incoming for the user to answer or outgoing
 * and started from this side. onCreate binds the views, then initData requests permissions, reads
 * the start type, sends the start request for outgoing calls, loads the agent icon and name,
 * subscribes to CHAT_VIDEO and loops a ring tone. Buttons and CHAT_VIDEO events either open
 * ChatVideoActivity or close this screen. The network listener prompts or exits on mobile data or
 * lost connectivity, and onDestroy releases the ring player.
 */
package cn.lorrolor.chatvideo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.utils.MD5Util;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.NetUtil;
import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNGeneralDialog;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.utils.imageutil.ImageShow;
import cn.lorrolor.utils.permisions.PermisionUtils;

import com.lorrolor.xnchatui.R;

public class VideoWaitingActivity extends NBaseActivity implements View.OnClickListener, ObserverTools.OnObserverToolListener, NBaseActivity.OnNetWorkListener {


    /**
     * Start types carried under ACTIVITY_TYPE. ANSWER is also the default when the extra is
     * missing, and CALL hides the answer button and starts the call from this side.
     */
    public static final int ACTIVITY_TYPE_ANSWER = 0;
    public static final int ACTIVITY_TYPE_CALL = 1;
    private static String ACTIVITY_TYPE = "ACTIVITY_TYPE";
    private static final String KEY_CONVER_ID = "KEY_CONVER_ID";
    private static final String KEY_DESCRIPTION = "KEY_CONVER_ID";
    private View anwserBtn;
    private ImageView iconImg;
    private TextView hintIv;
    private TextView kfNameIV;
    private int activityType;
    private String converId;
    private String description;
    private ImageView loadingImg;
    private MediaPlayer mediaPlayer;
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context.
     */
    public static void startActivity(Context context, int startType, String converId, String description) {
        Intent intent = new Intent(context, VideoWaitingActivity.class);
        intent.putExtra(ACTIVITY_TYPE, startType);
        intent.putExtra(KEY_CONVER_ID, converId);
        intent.putExtra(KEY_CONVER_ID, description);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }


    @Override
    protected int initLayout() {
        return R.layout.nt_activity_video_waiting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    /**
     * The permission check runs first and its result is ignored. Here a failure only shows a
     * toast, unlike in ChatVideoActivity, so the screen stays open.
     */
    private void initData() {
        checkPermission();
        setOnNetWorkListener(this);
        Intent intent = getIntent();
        activityType = intent.getIntExtra(ACTIVITY_TYPE, ACTIVITY_TYPE_ANSWER);
        converId = intent.getStringExtra(KEY_CONVER_ID);
        description = intent.getStringExtra(KEY_CONVER_ID);
        startVideo();
        NConversationManager conversationManager = NSDKMsgUtils.getInstance().getConversationManager();
        // The icon's cache file is named by the MD5 of its URL plus .jpg, so the same URL always
        // maps to the same file under picthumbdir.
        ImageShow.getInstance(this).DisplayImage(ImageShow.IMAGE_ICON,GlobalUtilFactory.getGlobalUtil().picthumbdir+ MD5Util.encode(conversationManager.waiterIconUrl)+".jpg",
                conversationManager.waiterIconUrl,iconImg,null,R.drawable.nt_cust_serv,R.drawable.nt_cust_serv,true,null);
        ImageShow.getInstance(this).DisplayImage(ImageShow.IMAGE_GIF, GlobalUtilFactory.getGlobalUtil().picthumbdir, R.drawable.nt_chat_video_waiting_loading, loadingImg);

        kfNameIV.setText(conversationManager.waitername);
        // TextUtils.isEmpty also covers null, so without a description the layout's own hint text
        // stays.
        if (!TextUtils.isEmpty(description)){
            hintIv.setText(description);
        }
        // Subscribes to CHAT_VIDEO so that onNext receives the event types handled there.
        ObserverTools instance =  ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO);
        instance.addXNObserver(this,this);
        // The ring loops until onDestroy releases the player, whichever path closes the screen.
        mediaPlayer = MediaPlayer.create(this, R.raw.ring);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    /**
     * On mobile data, a dialog asks whether to go on: cancel finishes, and confirm does nothing
     * further. Separately, if the global net-state check fails, the user is told and the screen
     * finishes. Both checks run on each call.
     */
    private void checkNet(){
        if (NetUtil.isMobileNet()) {
            final XNGeneralDialog mXNGeneralDialog = new XNGeneralDialog(this);
            mXNGeneralDialog.builder(mXNGeneralDialog, getString(R.string.xn_video_waiting_mobile_net_hint),
                    getString(R.string.xn_confirm), getString(R.string.xn_cancel), new XNGeneralDialog.OnCustomDialogListener() {
                        @Override
                        public void back(String name) {
                            finish();
                        }

                        @Override
                        public void confirm(String name) {
                        }
                    });
            mXNGeneralDialog.show();
        }
        if (!GlobalUtilFactory.getGlobalUtil().checkNetState()){
            ToastUtils.getInstance().showToast(this,getString(R.string.nt_exit_not_net_video_chat));
            finish();
        }
    }
    /**
     * Same checks as ChatVideoActivity's; returns true only when the pre-API 23 probe fails.
     */
    private boolean checkPermission() {

        if (Build.VERSION.SDK_INT < 23) {
            boolean isoPen = PermisionUtils.cameraIsCanUse();
            if (!isoPen || PermisionUtils.checkAudioPermission(context)) {
                permissionFail();
                return true;
            }
        }
        String[] permission = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        int check = XNSDKUICore.getInstance().setPermissions((Activity) context, 200, permission);

        if (check == 1) {
            permissionFail();
        }
        return false;
    }

    /**
     * Only a toast; unlike ChatVideoActivity, the screen is not finished.
     */
    private void permissionFail() {
        ToastUtils.getInstance().showToast(context,context.getResources().getString(R.string.xn_toast_videoauthority));
    }
    /**
     * Outgoing calls hide the answer button and send the start request; incoming calls leave the
     * button for the user.
     */
    private void startVideo() {
        if (activityType == ACTIVITY_TYPE_CALL){
           anwserBtn.setVisibility(View.GONE);
           NSDKMsgUtils.getInstance().startChatVideo();
        }
    }

    private void initView() {
        View exitIv = findViewById(R.id.nt_iv_video_waiting_exit);
        iconImg = findViewById(R.id.nt_iv_video_waiting_kficon);
        hintIv = findViewById(R.id.nt_tv_video_waiting_kf_hint);
        kfNameIV = findViewById(R.id.nt_tv_video_waiting_kf_name);
        anwserBtn = findViewById(R.id.nt_iv_video_waiting_answer);
        loadingImg = findViewById(R.id.nt_iv_video_waiting_loading);
        anwserBtn.setOnClickListener(this);
        exitIv.setOnClickListener(this);

    }

    /**
     * Exit refuses the call before closing. Answer sends the join, opens the call screen and
     * closes this one.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.nt_iv_video_waiting_exit) {
            NSDKMsgUtils.getInstance().refuseVideoChat();
            finish();
        } else if (id == R.id.nt_iv_video_waiting_answer) {
            NSDKMsgUtils.getInstance().jionVideoChat();
            ChatVideoActivity.startActivity(this);
            finish();
        }
    }

    @Override
    public void onNext(int type, final Object... o) throws Exception {
        // Case 1 hands over to the call screen. Case 4 shows the text from o[0] as a toast and as
        // a chat message, and swallows any error such as a missing argument; finish is requested
        // at once, outside the posted runnable. Case 5 just closes.
        switch (type){
            // 对方接受视频
            case 1:
                ChatVideoActivity.startActivity(this);
                finish();
                break;
            // 对方拒绝视频
            case 4:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String tip = o[0].toString();
                            ToastUtils.getInstance().showToast(GlobalUtilFactory.appContext,tip);
                            NSDKMsgUtils.getInstance().showRightTextMsg(tip,2);
                        }catch (Exception e){

                        }


                    }
                });
                finish();
                break;

            case 5:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // deleteObservers gets no context here, unlike ChatVideoActivity, which passes itself; the
        // ring player is released afterwards.
        ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO).deleteObservers();
        mediaPlayer.release();
    }

    @Override
    public void onWIFI() {

    }

    /**
     * Mobile data and network errors both go through checkNet; onWIFI takes no action.
     */
    @Override
    public void onMOBILE() {
        checkNet();
    }

    @Override
    public void onERROR() {
        checkNet();
    }
}
