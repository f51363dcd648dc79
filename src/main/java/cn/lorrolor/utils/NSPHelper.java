package cn.lorrolor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lorrolor.utils.base.GlobalUtilFactory;

/**
 * A named key/value store: the SharedPreferences file {@code name} of the SDK's application context.
 */
public class NSPHelper {

    private final String name;

    public NSPHelper(String name) {
        this.name = name;
    }

    /**
     * @return the stored value, or null when the key is absent or the SDK has no context yet
     */
    public String getString(String key) {
        // Until the SDK sets appContext there is no preferences file to read, so this returns null
        // rather than throwing.
        Context context = GlobalUtilFactory.appContext;
        if (context == null) {
            return null;
        }
        // Each distinct name is its own private preferences file of the host app.
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }
}
