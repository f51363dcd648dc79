/*
 * Declares the public calls a host app uses to drive the customer-service chat SDK. They cover
 * setup (debug, permissions, several initSDK overloads), the session (login, logout, site change,
 * destroy), push handling and opening the chat window. A long run of paired set/remove methods
 * registers or clears UI and message callbacks. Some methods return an int and their neighbours
 * return void; the meaning of those ints is fixed by the implementing class. The numbered comments
 * on the push methods give their order: register with initNtPush, forward each received message to
 * onReceivePushMessage, and use setPushEnable as the switch.
 */
package cn.lorrolor.api.inf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.lorrolor.api.inf.outer.CustomGoodsUICallback;
import cn.lorrolor.api.inf.outer.OnBackBtnClickListener;
import cn.lorrolor.api.inf.outer.OnCloseBtnClickListener;
import cn.lorrolor.api.inf.outer.OnCustomButtonListener;
import cn.lorrolor.api.inf.outer.OnHyperPageListener;
import cn.lorrolor.api.inf.outer.OnHyperUrlListener;
import cn.lorrolor.api.inf.outer.OnMsgLongClickListener;
import cn.lorrolor.api.inf.outer.OnPlusFunctionClickListener;
import cn.lorrolor.api.inf.outer.OnReceiveNMsgListener;
import cn.lorrolor.api.inf.outer.OnSendMsgResultListener;
import cn.lorrolor.api.inf.outer.OnUnreadMsgListener;
import cn.lorrolor.api.inf.outer.OnUrlClickListener;
import cn.lorrolor.api.inf.outer.XNGoodsListener;
import cn.lorrolor.manager.bean.ChatParamsBody;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.manager.inf.outer.LorrolorGetTemplateIdsCallbak;
import cn.lorrolor.push.PushType;
import cn.lorrolor.trailcollector.TrailCollector;

import java.util.Map;

/**
 * 面向用户接口
 */
public interface LorrolorAPI4User {


    int enableDebug( boolean enable);
    /**
     * Takes the permissions as varargs, so a call with none passes an empty array.
     */
    void requestPermissions(Activity activity, String ... permissions);

    /**
     * 设置权限申请
     * @param activity 主activity
     * @param requestCode 请求码
     * @param permissions 申请的权限
     */
    int setPermissions(Activity activity, int requestCode, String... permissions);

    //第三方初始化该接口
    int initSDK(Context context, String accountId);
    /**
     * These overloads add an optional site id and an optional LorrolorCoreCallback to the
     * two-argument form; without the callback, this interface gives the caller no completion
     * notice.
     */
    void initSDK( Context context, String accountId,  String siteid);
    void initSDK( Context context, String accountId, LorrolorCoreCallback callback);
    void initSDK( Context context, String accountId,  String siteid, LorrolorCoreCallback callback);


    /**
     * The session calls login, logout and destroySDK return an int status, while changeSiteId
     * returns nothing.
     */
    int login( String uid, String pwd, LorrolorCoreCallback callback);

    int logout();

    void changeSiteId();

    int  destroySDK( );



    //1 第三方注册系统消息
    void initNtPush(Context context, PushType pushType);
    //2 第三方处理结果
    void onReceivePushMessage(Bundle msg);
    //3 设置推送开关
    void setPushEnable(boolean pushEnable);


    void setTrailSignId(String trailSignId);


    //点击开启客服窗口
    int startChat(Context context);
    /**
     * The startChat overloads widen from a bare Context to a site id and setting id, then an
     * entrance id, or a single ChatParamsBody that carries the parameters as one object.
     */
    int startChat(Context context, String siteId, String settingId);
    int startChat(Context context, String siteId, String settingId, String entranceId);
    int startChat(Context context, ChatParamsBody params);

    void setHyperMediaData(Map<String, String> map);

    //发送nmsg消息
    void sendNMsg(String content);


    /**
     * Any number of TrailCollector objects may be passed; a call with none passes an empty array.
     */
    int startTrail( TrailCollector ... collector);

    //================跳转回调
    void setOnHyperPageListener(OnHyperPageListener onWebPageListener);
    void setOnHyperUrlListener(OnHyperUrlListener onWebPageListener);
    void setOnSendNmsgResultListener( OnSendMsgResultListener onSenMsgListener);

    void setOnUnreadMsgListener(OnUnreadMsgListener onUnreadMsgListener);


    /**
     * The remove methods take no argument, so a listener is cleared by its kind rather than by
     * handing the same instance back.
     */
    void removeHyperMsgListener();

    void removeSendNmsgResultListener();

    //===========自定义显示

    void setOnPlusFunctionClickListener(OnPlusFunctionClickListener plusFunctionClickListener);

    void setOnMsgLongClickListener(OnMsgLongClickListener msgLongClickListener);

    // 设置自定义按钮
    void setCustomButton(OnCustomButtonListener listener);


    // 增加功能
    int addPlusFunction(String name, int icon);

    void removePlusFunctionClickListener();

    void setOnBackBtnListener(OnBackBtnClickListener listener);
    void setOnCloseBtnListener(OnCloseBtnClickListener listener);
    void setOnUrlClickListener(OnUrlClickListener listener);
    void removeBackBtnClickListener();
    void removeCloseBtnClickListener();
    void removeUrlClickListener();
    void removeMsgLongClickListener();

    void removeCustomButton();

    void setOnReceiveNMsgListener(OnReceiveNMsgListener onReceiveNMsgListener);
    void removeReceiveNmsgListener();

    void setUsersHeadIcon(Bitmap bitmap);

    void getTemplateIdInfo(LorrolorGetTemplateIdsCallbak callback);
    void setSttAppid(String appid);
    void setTemplateID(String templateID);

    void setEncryption(int encryption);

    void settLoadHistoryMsgMode(int categoryId);
    /*
     *自定义商品列表
     */
    void setXNGoodsListenerCallback(XNGoodsListener baseGoodsAdapter);
    void removeXNGoodsListenerCallback();

    void setCustomGoodsUICallback(CustomGoodsUICallback callback);
    void removeCustomGoodsUICallback();



}
