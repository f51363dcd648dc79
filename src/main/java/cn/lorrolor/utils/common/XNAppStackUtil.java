/*
 * Reads the top activity of the front running task from ActivityManager, either as a simple class
 * name or as the full component string.
 */
package cn.lorrolor.utils.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class XNAppStackUtil {

    /**
     * return String: 顶部activity名称
     */
    public static String getTopActivityName(Context context) {
        // Returns an empty string when there is no ActivityManager and null when the task list is
        // null.
        String topActivityName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos;
        if (activityManager == null) {
            return "";
        } else {
            runningTaskInfos = activityManager.getRunningTasks(1);
            if (runningTaskInfos != null) {
                ComponentName f = runningTaskInfos.get(0).topActivity;
                String s = f.getClassName();
                // Keeps the part after the last dot, so a.b.MainActivity becomes MainActivity.
                String[] temp = s.split("\\.");
                topActivityName = temp[temp.length - 1];
            }
        }

        return topActivityName;
    }

    /**
     * return String: 顶部activity的组件信息
     */
    public static String getTopActivity(Context context) {
        // Returns null when the manager or the task list is null, otherwise ComponentName's string
        // form with package and class.
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String topActivity = null;
        if (manager != null) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            if (runningTaskInfos != null) {
                topActivity = runningTaskInfos.get(0).topActivity.toString();
            }
        }

        return topActivity;
    }
}
