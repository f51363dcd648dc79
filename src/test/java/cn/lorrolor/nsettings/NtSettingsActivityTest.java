package cn.lorrolor.nsettings;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.chatoperator.plus.OnPlusFunctionClickListenerImp;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the chat window's "more" panel opens it: the setting function starts
 * NtSettingsActivity, and switching "show agent name" on is kept for the chat window.
 */
@RunWith(RobolectricTestRunner.class)
public class NtSettingsActivityTest {

    @Test
    public void showAgentNameIsSavedForTheChatWindow() throws Exception {
        cn.lorrolor.ChatSdk.reset();
        Application app = RuntimeEnvironment.getApplication();
        Lorrolor.getInstance().initSDK(app, "kf_9001", "http://127.0.0.1:9");

        new OnPlusFunctionClickListenerImp().onPlusFunctionClick(app.getString(R.string.xn_function_setting));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(NtSettingsActivity.class.getName(), started.getComponent().getClassName());

        NtSettingsActivity activity = Robolectric.buildActivity(NtSettingsActivity.class, started).setup().get();
        CompoundButton showName = (CompoundButton) activity.findViewById(R.id.cb_show_kfname);
        assertFalse(showName.isChecked());
        showName.performClick();

        assertTrue(GlobalUtilFactory.getGlobalUtil().isShowKFName);
        Boolean saved = SDKCoreManager.getInstance().getConfig("isShowKFName", false, "localConfig");
        assertTrue(saved);
    }
}
