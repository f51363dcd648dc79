/*
 * Switches app skins through SkinManager and reads skinned drawables and colors. changeTheme picks
 * a saved skin name by type and loads it with a listener that only logs progress.
 */
package cn.lorrolor.utils.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.Log;

import cn.lorrolor.utils.base.GlobalUtilFactory;

import solid.ren.skinlibrary.SkinLoaderListener;
import solid.ren.skinlibrary.loader.SkinManager;
import solid.ren.skinlibrary.utils.SkinPreferencesUtils;

public class XNThemeManager {

    /**
     * Type 0 restores the default theme and returns at once; 1 and 2 read the name stored under
     * skin_1 or skin_2, defaulting to an empty string, and any other type loads with an empty
     * name.
     */
    public void changeTheme(int type) {

        String themeName="";

        switch (type) {
            case 0:
                SkinManager.getInstance().restoreDefaultTheme();
                return;
            case 1:
                themeName= SkinPreferencesUtils.getString(GlobalUtilFactory.appContext, "skin_1","");
                break;

            case 2:
                themeName= SkinPreferencesUtils.getString(GlobalUtilFactory.appContext, "skin_2","");

                break;
            default:
                break;
        }
        // The callbacks only log, so callers learn of neither success nor failure.
        SkinManager.getInstance().loadSkin(themeName, new SkinLoaderListener() {
            @Override
            public void onStart() {
                Log.i("SkinLoaderListener","正在切换中");
            }

            @Override
            public void onSuccess(Resources mResources) {
                Log.i("SkinLoaderListener","切换成功");
            }

            @Override
            public void onFailed(String errMsg) {
                Log.i("SkinLoaderListener","切换失败:"+errMsg);
            }

            @Override
            public void onProgress(int progress) {
                Log.i("SkinLoaderListener","皮肤文件下载中:"+progress);
            }
        });
    }

    /**
     * 根据资源ID获取Drawable
     *
     * @param drawableId 资源ID
     * @return 获取换肤后的Drawable
     */
    public static Drawable getDrawable(@DrawableRes int drawableId) {
        SkinManager mSkinManager = SkinManager.getInstance();

        // Returns null when SkinManager has no instance; getColor has no such check.
        return mSkinManager == null ? null : SkinManager.getInstance().getDrawable(drawableId);
    }



    /**
     * 根据资源ID获取Color
     *
     * @param colorId 资源ID
     * @return 获取换肤后的color
     */
    public static int getColor(int colorId) {
        // Resolves the color through SkinManager, so it follows the loaded skin.
        return SkinManager.getInstance().getColor(colorId);
    }
}
