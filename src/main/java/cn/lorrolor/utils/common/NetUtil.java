/*
 * Reports whether the active connection is a cellular one, reading the system ConnectivityManager
 * through the context stored in GlobalUtilFactory.appContext; with no context or no manager the
 * answer is false.
 */
package cn.lorrolor.utils.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * 网络类型判断。
 */
public class NetUtil {

    /**
     * @return true when the connected network is a mobile (cellular) one
     */
    public static boolean isMobileNet() {
        Context context = GlobalUtilFactory.appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The type name is compared with "MOBILE" ignoring case, and a missing or disconnected
        // network counts as not mobile, so both wifi and offline give false.
        return info != null && info.isConnected() && "MOBILE".equalsIgnoreCase(info.getTypeName());
    }
}
