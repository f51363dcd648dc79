/*
 * Settings screen for the chat window, with three controls: a back row that closes it, a checkbox
 * for showing the agent's name, and a radio group that switches the theme. The checkbox starts
 * from the flag on the global util object, and starts unchecked when that object is null. Each
 * toggle is saved at once through NSDKMsgUtils as a new LocalConfig. Each theme choice is applied
 * at once through a new XNThemeManager, and the activity keeps no state of its own.
 */
package cn.lorrolor.nsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

/**
 * 聊窗设置（"更多"里的设置功能）：是否显示客服名字，切换皮肤
 */
public class NtSettingsActivity extends NBaseActivity {

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        CompoundButton cb_show_kfname = (CompoundButton) findViewById(R.id.cb_show_kfname);
        // The box is checked before its listener is attached, so setting the initial value does
        // not trigger a save.
        cb_show_kfname.setChecked(GlobalUtilFactory.getGlobalUtil() != null && GlobalUtilFactory.getGlobalUtil().isShowKFName);
        cb_show_kfname.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // LocalConfig holds only this flag, so each toggle writes the whole local config.
                LocalConfig config = new LocalConfig();
                config.isShowKFName = isChecked;
                NSDKMsgUtils.getInstance().saveLocalConfig(config);
            }
        });

        RadioGroup rg_theme = (RadioGroup) findViewById(R.id.rg_theme);
        rg_theme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int type;
                // The two theme buttons map to types 1 and 2. Any other id, including the -1
                // RadioGroup reports when it is cleared, maps to type 0.
                if (checkedId == R.id.rb_theme_1) {
                    type = 1;
                } else if (checkedId == R.id.rb_theme_2) {
                    type = 2;
                } else {
                    type = 0;
                }
                new XNThemeManager().changeTheme(type);
            }
        });
    }
}
