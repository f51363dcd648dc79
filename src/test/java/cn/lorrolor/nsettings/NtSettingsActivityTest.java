package cn.lorrolor.nsettings;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.CompoundButton;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.chatoperator.plus.OnPlusFunctionClickListenerImp;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solid.ren.skinlibrary.SkinConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the chat window's "more" panel opens it: the setting function starts
 * NtSettingsActivity, and switching "show agent name" on is kept for the chat window; a skin chosen
 * there gives the chat window its colours (the agent's icon), and 默认 gives back its own.
 */
@RunWith(RobolectricTestRunner.class)
public class NtSettingsActivityTest {

    @Test
    public void showAgentNameAndTheSkinAreKeptForTheChatWindow() throws Exception {
        // Resets the SDK state left on singletons by earlier tests. Without it, "show agent name"
        // might not start unchecked as asserted below.
        cn.lorrolor.ChatSdk.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Set to false here so the loop further down can tell when initSDK has set it back to
        // true.
        SkinConfig.setCanChangeStatusColor(false);
        Lorrolor.getInstance().initSDK(app, "kf_9001", "http://127.0.0.1:9");

        // The function is looked up by its label, so the same string resource is used.
        new OnPlusFunctionClickListenerImp().onPlusFunctionClick(app.getString(R.string.xn_function_setting));
        // The intent is read from the application's shadow because the listener was given no
        // activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(NtSettingsActivity.class.getName(), started.getComponent().getClassName());

        NtSettingsActivity activity = Robolectric.buildActivity(NtSettingsActivity.class, started).setup().get();
        CompoundButton showName = (CompoundButton) activity.findViewById(R.id.cb_show_kfname);
        assertFalse(showName.isChecked());
        showName.performClick();

        assertTrue(GlobalUtilFactory.getGlobalUtil().isShowKFName);
        // The flag is also stored under "localConfig", not only held in memory.
        Boolean saved = SDKCoreManager.getInstance().getConfig("isShowKFName", false, "localConfig");
        assertTrue(saved);

        // initSDK has put the shipped skins in place once it lets skins tint the status bar.
        long end = System.currentTimeMillis() + 20000;
        while (!SkinConfig.isCanChangeStatusColor() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        activity.findViewById(R.id.rb_theme_1).performClick();
        Drawable icon = XNThemeManager.getDrawable(R.drawable.nt_cust_serv);
        while (!(icon instanceof ColorDrawable) && System.currentTimeMillis() < end) {
            // The skin is applied through the main looper, so the icon becomes a ColorDrawable
            // only after idling.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            icon = XNThemeManager.getDrawable(R.drawable.nt_cust_serv);
        }
        assertEquals(0xFF2E7D32, ((ColorDrawable) icon).getColor());
        activity.findViewById(R.id.rb_theme_default).performClick();
        // The default skin gives the resource drawable back at once, with no waiting.
        assertFalse(XNThemeManager.getDrawable(R.drawable.nt_cust_serv) instanceof ColorDrawable);
    }
}
