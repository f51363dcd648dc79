package cn.lorrolor.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

/**
 * 会话全局状态：当前会话、接待组、客户端类型、服务器时间差、界面标志，以及缓存目录、设备id和网络检查。
 * Only GlobalUtilFactory creates it.
 */
public class GlobalUtil {

    /** 1 = waiter app, 2 = visitor SDK */
    public int clientType = 2;
    /** current conversation id; "" or null = none */
    public String converId = "";
    public String templateId = "";
    public String toUser = "";
    public String customerId;
    public String videoTaskId = "";
    /** gate-server base URL; null = no server lookup */
    public String serverHeader;
    /** server clock minus local clock, ms */
    public long serverTime_correct;

    // cache directories, each ending with "/"
    public String picdir;
    public String picthumbdir;
    public String audiodir;
    public String filedir;
    public String videodir;
    public String videodir_download;

    public Map<String, String> hyperdata;
    public String pageLevel = "";
    public String startPageUrl = "";
    public String startPageTitle = "";
    /** 0 none, 1 wifi, 2 mobile; starts as connected so screens other than the chat window may upload */
    public int netStatus = 1;
    public boolean initListFinish;
    public boolean initSuccess;
    public boolean isDebug;
    public boolean isLoadHistory;
    public boolean isShowKFName;
    public boolean isAvailableInviteEvaluate;
    public String leaveMsgNotice;
    public int forbidden;
    /** 0: unread counts and the conversation list are keyed by template id, else by waiter id */
    public int hasBeenListType = 0;
    public String snapUrl;
    public String snapHtml;
    public Bitmap vistorPortrait;
    public int vistorIcon;
    public Bitmap waiterIcon;
    public String xfyunAppKey;

    private String trailSid = "";
    private int historyDataMode = 0;
    private String machineId;

    /**
     * appContext may still be null here, so the directories can start on the external-storage
     * fallback; GlobalUtilFactory.init calls setDirs again once a context is known.
     */
    GlobalUtil() {
        setDirs(GlobalUtilFactory.appContext);
    }

    /**
     * Points the cache directories at the app's own external files dir (internal files dir when
     * there is none), or at external storage while no context is known yet.
     */
    void setDirs(Context context) {
        // Fallback order: app external files dir, then internal files dir, then external storage.
        File root = null;
        if (context != null) {
            root = context.getExternalFilesDir(null);
            if (root == null) {
                root = context.getFilesDir();
            }
        }
        if (root == null) {
            root = new File(Environment.getExternalStorageDirectory(), "lorrolor");
        }
        // Every directory ends with "/", so callers append a file name directly.
        String base = new File(root, "xnsdk").getAbsolutePath() + "/";
        picdir = base + "pic/";
        picthumbdir = base + "picthumb/";
        audiodir = base + "audio/";
        filedir = base + "file/";
        videodir = base + "video/";
        videodir_download = base + "videodownload/";
    }

    /**
     * @return true when a network connection is up
     */
    public boolean checkNetState() {
        Context context = GlobalUtilFactory.appContext;
        if (context == null) {
            return false;
        }
        // Any failure while asking the system counts as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null or empty entries are skipped; a failed mkdirs is not reported, so callers must not
     * assume the directory exists.
     */
    public void createFileDirs(String... dirs) {
        if (dirs == null) {
            return;
        }
        for (String dir : dirs) {
            if (!TextUtils.isEmpty(dir)) {
                File file = new File(dir);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
        }
    }

    /**
     * A stable device id: ANDROID_ID, else a random id kept in the app's preferences.
     */
    public synchronized String getMachineId() {
        if (!TextUtils.isEmpty(machineId)) {
            return machineId;
        }
        Context context = GlobalUtilFactory.appContext;
        String id = null;
        if (context != null) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
            if (TextUtils.isEmpty(id)) {
                SharedPreferences sp = context.getSharedPreferences("lorrolor_device", Context.MODE_PRIVATE);
                id = sp.getString("machineId", null);
                if (TextUtils.isEmpty(id)) {
                    // 32 hex characters: a random UUID without its four dashes.
                    id = UUID.randomUUID().toString().replace("-", "");
                    // Saved so that the same id comes back after a restart when ANDROID_ID is
                    // unavailable.
                    sp.edit().putString("machineId", id).apply();
                }
            }
        }
        // This id is not cached in machineId, so a later call that has a context still gets the
        // kept id.
        if (TextUtils.isEmpty(id)) {
            // no context yet: an id for this process only, not kept
            return UUID.randomUUID().toString().replace("-", "");
        }
        machineId = id;
        return machineId;
    }

    /**
     * The device IMEI needs READ_PHONE_STATE, which the SDK does not ask for: the machine id is sent.
     */
    public String getImei() {
        return getMachineId();
    }

    /** 访客未登录时的用户id（数据库名） */
    public String getDefaultUserId() {
        // Example: site "s1" and machine id "ab12" give "s1guestab12".
        return GlobalUtilFactory.siteId + "guest" + getMachineId();
    }

    /** Now on the server clock. */
    public long getTime_millis() {
        // Example: local 1000 with a correction of 250 gives 1250.
        return System.currentTimeMillis() + serverTime_correct;
    }

    public String getTrail_sid() {
        return trailSid;
    }

    public void setTrailSignId(String trailSignId) {
        // Null is stored as "", so getTrail_sid never returns null.
        this.trailSid = trailSignId == null ? "" : trailSignId;
    }

    public int getHistoryDataMode() {
        return historyDataMode;
    }

    public void setHistoryDataMode(int historyDataMode) {
        this.historyDataMode = historyDataMode;
    }

    /**
     * A new video-chat task id, starting with the current conversation id.
     */
    public String getVideoTaskId(int tasktype) {
        // Example: conversation "c1" and type 2 give "c1_2_" followed by the current ms; with no
        // conversation it starts with "_".
        return converId + "_" + tasktype + "_" + System.currentTimeMillis();
    }
}
