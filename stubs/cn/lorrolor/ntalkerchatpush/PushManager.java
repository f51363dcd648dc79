/*
 * Stand-in for the push add-on module cn.lorrolor.ntalkerchatpush (PushManager), which
 * cn.lorrolor.push.PushManagerFactory loads by reflection (static getInstance()) and which is not
 * in this project. No third-party push service exists here: it keeps the push state (on/off, a
 * device token made and kept on this device, fake background), logs the reports the SDK asks for
 * and shows the SDK's message notifications itself. showNotify is called by NSDKMsgUtils with
 * (templateId, shown name, message text, small icon).
 */
package cn.lorrolor.ntalkerchatpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

import cn.lorrolor.push.IPushManager;
import cn.lorrolor.push.NotifyIconCallBack;
import cn.lorrolor.push.PushType;

public class PushManager implements IPushManager {
    private static final String TAG = "NtPushManager";
    private static final String PREFS = "nt_push";
    private static final String CHANNEL_ID = "nt_push_msg";
    private static volatile PushManager instance;

    private Context context;
    private volatile boolean enabled;
    private volatile boolean fakeBackground;
    private volatile boolean pullHistory;
    private volatile int loginStatus;
    private String accountId;
    private NotifyIconCallBack iconCallBack;

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void initPush(Context ctx) {
        context = ctx.getApplicationContext();
        enabled = true;
        getDeviceToken(context);
    }

    @Override
    public void resumePush(Context ctx) {
        enabled = true;
    }

    @Override
    public void stopPush(Context ctx) {
        enabled = false;
    }

    /** A token made once on this device and kept in its preferences. */
    @Override
    public String getDeviceToken(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_token", token).apply();
        }
        return token;
    }

    /** True once after a push message arrived: the SDK should fetch what it missed. */
    @Override
    public boolean needPullHistroyMsg() {
        boolean pull = pullHistory;
        pullHistory = false;
        return pull;
    }

    @Override
    public void onReceivePushMessage(Bundle bundle) {
        if (enabled && bundle != null) {
            pullHistory = true;
        }
    }

    @Override
    public void queryAppSecret(String account) {
        accountId = account;
    }

    @Override
    public void setFakeBackground(boolean fake) {
        fakeBackground = fake;
    }

    @Override
    public boolean isFakeBackground() {
        return fakeBackground;
    }

    @Override
    public void reportDeviceStatus(int dataSourceId, String deviceToken, String conntent) {
        record("status " + dataSourceId + " " + deviceToken + " " + conntent);
    }

    @Override
    public void reportDeviceStatus(int dataSourceId, long timestap) {
        record("status " + dataSourceId + " at " + timestap);
    }

    @Override
    public void reportPushInfo(String secretKey, PushType deviceType, String regid) {
        record("push info " + secretKey + " " + deviceType + " " + regid);
    }

    @Override
    public void removeDeviceStatus(String dataSourceId, String deviceToken) {
        record("removed " + dataSourceId + " " + deviceToken);
    }

    @Override
    public void clearReportDeviceStatus() {
    }

    private void record(String what) {
        Log.i(TAG, "report (account " + accountId + "): " + what);
    }

    /** Arguments as NSDKMsgUtils passes them: templateId, shown name, message text, small icon. */
    @Override
    public void showNotify(String templateId, String showname, String msgcontent, int icon) {
        if (context == null || !enabled) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "客服消息",
                    NotificationManager.IMPORTANCE_DEFAULT));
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
    public void setNotifyIcon(NotifyIconCallBack callBack) {
        iconCallBack = callBack;
    }

    @Override
    public void onLoginStatus(int status) {
        loginStatus = status;
    }

    @Override
    public void onSendMsgStatus(String msgId, boolean isSuccess) {
    }
}
