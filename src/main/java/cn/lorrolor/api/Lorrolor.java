/*
 * Static accessor that fetches the XNSDKUICore singleton on first call and then returns the cached
 * instance as the user API.
 */
package cn.lorrolor.api;

import cn.lorrolor.api.impl.XNSDKUICore;
import cn.lorrolor.api.inf.LorrolorAPI4User;

public class Lorrolor {
    private static LorrolorAPI4User mLorrolorAPI4User = null;

    public static LorrolorAPI4User getInstance(){
        if(mLorrolorAPI4User == null){
            mLorrolorAPI4User = XNSDKUICore.getInstance();
        }
        return mLorrolorAPI4User;
    }
}
