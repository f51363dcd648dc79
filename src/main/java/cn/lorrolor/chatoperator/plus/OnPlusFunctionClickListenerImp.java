/*
 * Handles a plus-panel function click by comparing its name with localized function strings; only
 * the settings name has an effect, which opens NtSettingsActivity from the global app context.
 */
package cn.lorrolor.chatoperator.plus;

import android.content.Context;
import android.content.Intent;

import cn.lorrolor.api.inf.outer.OnPlusFunctionClickListener;
import cn.lorrolor.nsettings.NtSettingsActivity;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import com.lorrolor.xnchatui.R;

/**
 * 默认实现点击功能事件
 * <p>
 * 点击设置功能时打开设置界面。
 */
public class OnPlusFunctionClickListenerImp implements OnPlusFunctionClickListener {

    //设置功能点击跳转
    @Override
    public void onPlusFunctionClick(String functionName) {
        Context context = GlobalUtilFactory.appContext;
        if (functionName.equals(context.getString(R.string.xn_function_setting))) {
            if (context != null) {
                Intent intent1 = new Intent(context, NtSettingsActivity.class);
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
                // is not an Activity, so the start works from the global context.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }
        } else if (functionName.equals(context.getString(R.string.xn_function_video_chat))){
        }
    }
}
