/*
 * Stand-in for the skin library's SkinLoaderListener (package solid.ren.skinlibrary), which no
 * package registry serves. Written from the callers in cn.lorrolor (XNThemeManager.changeTheme).
 */
package solid.ren.skinlibrary;

import android.content.res.Resources;

/** Callbacks of SkinManager.loadSkin, all on the main thread. */
public interface SkinLoaderListener {
    void onStart();

    /** The skin is applied; mResources are the skin file's resources (the app's own for the default skin). */
    void onSuccess(Resources mResources);

    void onFailed(String errMsg);

    void onProgress(int progress);
}
