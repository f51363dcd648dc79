/*
 * Stand-in for the skin library's SkinBaseActivity (package solid.ren.skinlibrary.base), which no
 * package registry serves. Written from its subclass cn.lorrolor.base.NBaseActivity; an
 * AppCompatActivity that follows the SkinManager's skin.
 */
package solid.ren.skinlibrary.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import solid.ren.skinlibrary.SkinConfig;
import solid.ren.skinlibrary.loader.SkinManager;

public class SkinBaseActivity extends AppCompatActivity implements SkinManager.SkinObserver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SkinManager.getInstance().attach(this);
        changeStatusColor();
    }

    /** Called by SkinManager when the skin changes. */
    @Override
    public void onThemeUpdate() {
        changeStatusColor();
    }

    /** Tints the status bar with "colorPrimaryDark" when SkinConfig allows it and the colour exists. */
    public void changeStatusColor() {
        if (!SkinConfig.isCanChangeStatusColor() || Build.VERSION.SDK_INT < 21
                || SkinManager.getInstance().getContext() == null) {
            return;
        }
        Integer color = SkinManager.getInstance().getColorPrimaryDark();
        if (color != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    protected void onDestroy() {
        SkinManager.getInstance().detach(this);
        super.onDestroy();
    }
}
