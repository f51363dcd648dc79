/*
 * Relaunches the host app on any broadcast it is registered for. It starts the package's launch
 * intent with FLAG_ACTIVITY_CLEAR_TOP, and does nothing if no launch intent exists.
 */
package cn.lorrolor.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intent1 = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent1 != null) {
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent1);
        }
        
    }
}
