/*
 * Stand-in for the video-chat add-on module cn.lorrolor.ntalkerchatagora (NtChatAgora), which
 * cn.lorrolor.videochat.VideoChatProxy loads by reflection (static getInstance()) and which is not
 * in this project. There is no media server here: it keeps the call state (channel, start time,
 * mute and camera switches), posts the call's time to the call screen every second while a call is
 * on (ObMsgBean.CHAT_VIDEO_TIME, type 2), puts a plain SurfaceView where the local and remote video go, and
 * shows the call notification. No remote video ever arrives, so the listener is not called.
 */
package cn.lorrolor.ntalkerchatagora;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.ViewGroup;

import cn.lorrolor.utils.common.ObserverTools;
import cn.lorrolor.utils.entity.ObMsgBean;
import cn.lorrolor.videochat.IChatVideoStatusChangeListener;
import cn.lorrolor.videochat.IVideoChatPresenter;

public class NtChatAgora implements IVideoChatPresenter {
    private static final String CHANNEL_ID = "nt_video_chat";
    private static volatile NtChatAgora instance;

    private Context context;
    private IChatVideoStatusChangeListener listener;
    private String channel;
    private long joinedAt;
    private volatile boolean starting;
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean frontCamera = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (starting) {
                ObserverTools.getInstance(ObMsgBean.CHAT_VIDEO_TIME).setMsg(2);
                main.postDelayed(this, 1000);
            }
        }
    };

    private NtChatAgora() {
    }

    public static NtChatAgora getInstance() {
        if (instance == null) {
            synchronized (NtChatAgora.class) {
                if (instance == null) {
                    instance = new NtChatAgora();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context ctx, IChatVideoStatusChangeListener statusListener) {
        context = ctx.getApplicationContext();
        listener = statusListener;
    }

    @Override
    public void joinChannel(String channelName) {
        channel = channelName;
        joinedAt = SystemClock.elapsedRealtime();
        starting = true;
        main.removeCallbacks(tick);
        main.postDelayed(tick, 1000);
    }

    @Override
    public void setupLocalVideo(Activity activity, ViewGroup parent) {
        SurfaceView local = new SurfaceView(activity);
        local.setZOrderMediaOverlay(true);
        parent.addView(local, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setupRemoteVideo(Context activity, ViewGroup parent) {
        parent.addView(new SurfaceView(activity), 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        audioMuted = mute;
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        videoMuted = mute;
    }

    @Override
    public void levelChannel() {
        starting = false;
        channel = null;
        main.removeCallbacks(tick);
    }

    /** Seconds since joinChannel while in a call, else 0. */
    @Override
    public int getChatVideoTime() {
        return starting ? (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000) : 0;
    }

    /** Posts a notification that opens the app; one per templateId. */
    @Override
    public void showNotify(String templateId, String showname, String msgcontent, int icon) {
        if (context == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "视频聊天",
                    NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(context, CHANNEL_ID);
        } else {
            b = new Notification.Builder(context);
        }
        b.setSmallIcon(icon).setContentTitle(showname).setContentText(msgcontent).setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            b.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        nm.notify(String.valueOf(templateId).hashCode(), b.build());
    }

    @Override
    public void destroy() {
        levelChannel();
        listener = null;
    }

    @Override
    public boolean isStarting() {
        return starting;
    }
}
