/*
 * Stand-in for the skin library's SkinManager (package solid.ren.skinlibrary.loader), which no
 * package registry serves. Written from the callers in cn.lorrolor (NSDKMsgUtils.initSkin and
 * setUpSkinFile, XNThemeManager) and from what the app's resources hold; no library code copied.
 *
 * A skin is an APK file in SkinFileUtils.getSkinDir whose resources carry the same entry names as
 * the app's. With no skin loaded (the default theme), every colour and drawable is the app's own.
 */
package solid.ren.skinlibrary.loader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import solid.ren.skinlibrary.SkinConfig;
import solid.ren.skinlibrary.SkinLoaderListener;
import solid.ren.skinlibrary.utils.SkinFileUtils;
import solid.ren.skinlibrary.utils.SkinPreferencesUtils;

public class SkinManager {
    private static final String TAG = "SkinManager";
    /** Preference holding the name of the skin in use ("" = default theme). */
    private static final String KEY_CUR_SKIN = "cur_skin_name";

    /** Told when the skin changes (skinned activities). */
    public interface SkinObserver {
        void onThemeUpdate();
    }

    private static volatile SkinManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SkinObserver> observers = new ArrayList<SkinObserver>();
    private Context context;
    private volatile Resources skinResources;
    private volatile String skinPackageName;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        if (instance == null) {
            synchronized (SkinManager.class) {
                if (instance == null) {
                    instance = new SkinManager();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public void attach(SkinObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void detach(SkinObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    private void notifySkinUpdate() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<SkinObserver> copy;
                synchronized (observers) {
                    copy = new ArrayList<SkinObserver>(observers);
                }
                for (SkinObserver o : copy) {
                    o.onThemeUpdate();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** Back to the app's own colours and drawables. */
    public void restoreDefaultTheme() {
        skinResources = null;
        skinPackageName = null;
        if (context != null) {
            SkinPreferencesUtils.putString(context, KEY_CUR_SKIN, "");
        }
        notifySkinUpdate();
    }

    public void loadSkin(String skinName) {
        loadSkin(skinName, null);
    }

    /**
     * Loads the skin file named skinName from the skin folder; a null or empty name restores the
     * default theme. The listener is called on the main thread.
     */
    public void loadSkin(final String skinName, final SkinLoaderListener listener) {
        if (skinName == null || skinName.length() == 0) {
            restoreDefaultTheme();
            if (listener != null && context != null) {
                final Resources res = context.getResources();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(res);
                    }
                });
            }
            return;
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                Resources res = null;
                String pkg = null;
                if (context == null) {
                    error = "SkinManager not initialised";
                } else {
                    File file = new File(SkinFileUtils.getSkinDir(context), skinName);
                    if (!file.isFile()) {
                        error = "skin file not found: " + file.getAbsolutePath();
                    } else {
                        try {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                            if (info == null || info.applicationInfo == null) {
                                error = "not a skin package: " + skinName;
                            } else {
                                ApplicationInfo ai = info.applicationInfo;
                                ai.sourceDir = file.getAbsolutePath();
                                ai.publicSourceDir = file.getAbsolutePath();
                                res = pm.getResourcesForApplication(ai);
                                pkg = info.packageName;
                            }
                        } catch (Exception e) {
                            error = "skin load failed: " + e;
                        }
                    }
                }
                if (error == null) {
                    skinResources = res;
                    skinPackageName = pkg;
                    SkinPreferencesUtils.putString(context, KEY_CUR_SKIN, skinName);
                    if (SkinConfig.isDebug()) {
                        Log.i(TAG, "skin loaded: " + skinName + " (" + pkg + ")");
                    }
                    notifySkinUpdate();
                } else if (SkinConfig.isDebug()) {
                    Log.w(TAG, error);
                }
                if (listener != null) {
                    final String err = error;
                    final Resources loaded = res;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (err == null) {
                                listener.onSuccess(loaded);
                            } else {
                                listener.onFailed(err);
                            }
                        }
                    });
                }
            }
        }, "skin-loader").start();
    }

    /** The id of the entry with the same name and type in the loaded skin, or 0. */
    private int skinId(int resId) {
        Resources skin = skinResources;
        if (skin == null || context == null) {
            return 0;
        }
        try {
            Resources own = context.getResources();
            return skin.getIdentifier(own.getResourceEntryName(resId), own.getResourceTypeName(resId),
                    skinPackageName);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    public int getColor(int resId) {
        int id = skinId(resId);
        Resources skin = skinResources;
        if (id != 0 && skin != null) {
            try {
                return skin.getColor(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return ContextCompat.getColor(context, resId);
    }

    public Drawable getDrawable(int resId) {
        int id = skinId(resId);
        Resources skin = skinResources;
        if (id != 0 && skin != null) {
            try {
                return skin.getDrawable(id);
            } catch (Resources.NotFoundException ignored) {
            }
        }
        return ContextCompat.getDrawable(context, resId);
    }

    /** The colour the app (or the skin) names "colorPrimaryDark", or null when there is none. */
    public Integer getColorPrimaryDark() {
        if (context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier("colorPrimaryDark", "color", context.getPackageName());
        return id == 0 ? null : getColor(id);
    }

    /**
     * A shipped skin file is recorded under the part of its name before the first '.'
     * ("skin_1.v2.skin" under "skin_1"); XNThemeManager loads the names recorded under "skin_1" and
     * "skin_2". Deletes the file recorded under the same key when it is another (older) file.
     */
    public void deleteOldSkinFile(String fileName) {
        String old = SkinPreferencesUtils.getString(context, keyOf(fileName), "");
        if (old.length() != 0 && !old.equals(fileName)) {
            File oldFile = new File(SkinFileUtils.getSkinDir(context), old);
            if (oldFile.exists() && !oldFile.delete() && SkinConfig.isDebug()) {
                Log.w(TAG, "could not delete " + oldFile);
            }
        }
    }

    /** Records fileName as the current file of its key (see deleteOldSkinFile). */
    public void upDataSkinFileName(String fileName) {
        SkinPreferencesUtils.putString(context, keyOf(fileName), fileName);
    }

    private static String keyOf(String fileName) {
        int dot = fileName.indexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
