/*
 * Entry points of the core SDK: setup and teardown, user login and logout, starting a chat, and
 * trail actions. Most report an int code, and init and login also answer through their
 * LorrolorCoreCallback.
 */
package cn.lorrolor.manager.io;

import android.content.Context;

import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.trailcollector.TrailCollector;
import cn.lorrolor.trailcollector.TrailType;
import cn.lorrolor.utils.base.GlobalConfig;

/**
 * SDK核心接口
 */
public interface OnNSDKListener {
    int init(Context context, GlobalConfig config, LorrolorCoreCallback result);

    int destroyNSDK();

    void removeListener();

    int login(String uid, String uname, LorrolorCoreCallback loginResult);

    int logout();

    int startChat();

    int startAction(TrailType trailType, TrailCollector... trailbody);
}
