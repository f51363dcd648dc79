/*
 * Checks a set of runtime permissions and, when some are missing, either asks the system for them
 * or reports that asking is pointless. A flag per permission in shared preferences records that it
 * was requested before. That flag lets a missing rationale on a later call be read as "don't ask
 * again". The request goes out with REQUEST_CODE, so the outcome arrives in the activity's
 * onRequestPermissionsResult under that code.
 */
package cn.lorrolor.chatoperator.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限检查
 */
public final class PermissionUtil {

    /** 全部已授权 */
    public static final int GRANTED = 0;
    /** 已弹出系统授权框，结果未定 */
    public static final int REQUESTING = 1;
    /** 被拒绝且不再询问（或无法弹框） */
    public static final int DENIED = 2;

    private static final int REQUEST_CODE = 0x4E54;

    private PermissionUtil() {
    }

    /**
     * @return 0 全部已授权；1 已发起授权请求；2 被拒绝（用户选择了不再询问，或没有可用的窗口）
     */
    public static int checkPermission(Activity activity, String... permissions) {
        // Nothing to check counts as all granted.
        if (permissions == null || permissions.length == 0) {
            return GRANTED;
        }
        if (activity == null) {
            return DENIED;
        }
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                denied.add(p);
            }
        }
        if (denied.isEmpty()) {
            return GRANTED;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 6.0 以下安装时授权，未授权即被系统禁用
            return DENIED;
        }
        SharedPrefs prefs = new SharedPrefs(activity);
        for (String p : denied) {
            // 之前请求过、现在又不再给出说明框：用户选择了“不再询问”
            if (prefs.askedBefore(p) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                // One blocked permission makes the whole call DENIED, and no dialog is shown even
                // for the others.
                return DENIED;
            }
        }
        for (String p : denied) {
            // The permissions are marked before the request goes out, so a later call sees
            // askedBefore as true whatever the user chose.
            prefs.markAsked(p);
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[denied.size()]), REQUEST_CODE);
        return REQUESTING;
    }

    /** 记录哪些权限已经请求过 */
    private static class SharedPrefs {
        private final android.content.SharedPreferences sp;

        SharedPrefs(Activity activity) {
            // Prefs opened from the application context are the same file for every activity.
            sp = activity.getApplicationContext().getSharedPreferences("nt_permission_asked", Activity.MODE_PRIVATE);
        }

        boolean askedBefore(String permission) {
            return sp.getBoolean(permission, false);
        }

        void markAsked(String permission) {
            sp.edit().putBoolean(permission, true).apply();
        }
    }
}
