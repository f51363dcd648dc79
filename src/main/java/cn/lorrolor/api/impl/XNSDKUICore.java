/*
 * Public entry point of the chat SDK, reached through a lazily created single instance. Most
 * methods either forward directly to the NSDKMsgUtils singleton or write a field on the shared
 * GlobalUtil from GlobalUtilFactory (or a static on the factory), so the state these calls share
 * lives in those objects rather than here. initSDK builds a GlobalConfig holding the site id,
 * client type 2 and a server header, then hands it to NSDKMsgUtils.init. The startChat overloads
 * build an implicit intent whose action is the host package name plus ".chatwindow" and start it.
 * The plus-panel function lists are the only state kept in this instance; the add methods fill
 * them and the getters read them.
 */
package cn.lorrolor.api.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.lorrolor.api.inf.LorrolorAPI4User;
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
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.funcplus.FunctionSettingsBody;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.bean.ChatParamsBody;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.manager.inf.outer.LorrolorGetTemplateIdsCallbak;
import cn.lorrolor.network.imInf.utils.NLogger.AndroidLogAdapter;
import cn.lorrolor.network.imInf.utils.NLogger.CsvFormatStrategy;
import cn.lorrolor.network.imInf.utils.NLogger.DiskLogAdapter;
import cn.lorrolor.network.imInf.utils.NLogger.FormatStrategy;
import cn.lorrolor.network.imInf.utils.NLogger.LogStrategy;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.imInf.utils.NLogger.PrettyFormatStrategy;
import cn.lorrolor.nsettings.NtSettingsActivity;
import cn.lorrolor.push.PushType;
import cn.lorrolor.trailcollector.TrailCollector;
import cn.lorrolor.utils.NSPHelper;
import cn.lorrolor.utils.base.GlobalConfig;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.permisions.PermisionUtils;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK入口
 */
public class XNSDKUICore implements LorrolorAPI4User {
    //内部对象
    private static XNSDKUICore _XNSDKUICore = null;
    /*默认功能列表*/
    private List<FunctionSettingsBody> plusFunctionList = null;
    /**
     * Custom entries added through addPlusFunction, kept in insertion order. Created lazily by
     * addPlusFunction or getAllDefinePlusFunctions.
     */
    private List<FunctionSettingsBody> customeFunctionList = null;
    private final int FUNC_SELFDEFINE;

    private XNSDKUICore() {
        FUNC_SELFDEFINE = 1;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards. The
     * constructor is private, so this is the only way to get one.
     */
    public static XNSDKUICore getInstance(){
        if(_XNSDKUICore == null){
            _XNSDKUICore = new XNSDKUICore();
        }
        return _XNSDKUICore;
    }

    /**
     * 动态请求尚未授予的权限
     *
     * @param context     发起请求的Activity
     * @param requestCode 请求码
     * @param permissions 要请求的权限
     * @return 0：参数非法或出错 1：已发起请求 2：权限均已授予
     */
    @Override
    public int setPermissions(Activity context, int requestCode, String... permissions) {

        // A null activity or a null varargs array returns 0 before any check. An empty array gets
        // past this test and reaches the size check below, so it returns 2.
        if (context == null || permissions == null) {
            return 0;
        }
        try {
            List<String> permissionlist = new ArrayList<String>();
            for (String str : permissions) {
                // Null and blank names are skipped rather than treated as errors. Any permission
                // whose check result is not 0 (PackageManager.PERMISSION_GRANTED) is queued for
                // the request.
                if (str != null && str.trim().length() != 0) {
                    if (ContextCompat.checkSelfPermission(context, str) != 0) {
                        permissionlist.add(str);
                    }
                }
            }
            // Nothing is left to ask for. For example, passing only permissions that are already
            // granted returns 2 and shows no dialog.
            if (permissionlist.size() == 0) {
                return 2;
            }

            // Only the missing permissions are requested, and the user's answer arrives later in
            // the activity's onRequestPermissionsResult under requestCode. The return of 1 means
            // the request was issued, not that it was granted.
            ActivityCompat.requestPermissions(context, permissionlist.toArray(new String[]{}), requestCode);
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, which is printed and then reported as 0.
        return 0;
    }


    /**
     * 销毁SDK
     */
    @Override
    public int destroySDK() {
        // The status code comes unchanged from NSDKMsgUtils.destroyNSDK.
        return NSDKMsgUtils.getInstance().destroyNSDK();
    }

    /**
     * 打开调试模式，开发者使用，发布版本禁止true
     *
     * @param debugModel true-打开调试模式 false-关闭调试模式
     * @return
     */
    @Override
    public int enableDebug(boolean debugModel) {
        // The debug flag is stored on the shared GlobalUtil only when the factory already has one.
        // The loggers below are reconfigured either way.
        GlobalUtil _GlobalUtil = GlobalUtilFactory.getGlobalUtil();
        if (_GlobalUtil != null) {
            _GlobalUtil.isDebug = debugModel;
        }

        if (debugModel) {
            // Console output uses the pretty format with eight lines of stack methods, no thread
            // info and the global tag LorrolorLog.
            FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(false)//是否展示线程信息
                    .methodCount(8)//要显示的方法行的数量
                    .logStrategy(new LogStrategy() {
                        // Holds the digit used for the previous log line so randomKey can avoid
                        // repeating it. Like any int field, it starts at 0.
                        private int last;

                        @Override
                        public void log(int priority, String tag, String message) {
                            // The tag becomes digit plus tag. For example, "LorrolorLog" is logged
                            // as "7LorrolorLog".
                            Log.println(priority, randomKey() + tag, message);
                        }

                        private String randomKey() {
                            // Draws a digit from 0 to 9. If the digit equals the previous one, it
                            // is moved up by one modulo 10. For example, a previous 9 and a draw
                            // of 9 give 0, so two lines in a row never get the same prefix.
                            int random = (int) (10 * Math.random());
                            if (random == last) {
                                random = (random + 1) % 10;
                            }
                            last = random;
                            return String.valueOf(random);
                        }
                    })//更改要打印的日志策略
                    .tag("LorrolorLog")//每个日志的全局标记
                    .build();
            // Clearing first keeps repeated enableDebug(true) calls from adding these adapters
            // again on top of the earlier ones.
            NLogger.clearLogAdapters();
            NLogger.addLogAdapter(AndroidLogAdapter.getInstance(formatStrategy));

            // The second adapter writes CSV-formatted lines through DiskLogAdapter under the same
            // tag.
            FormatStrategy formatStrategy2 = CsvFormatStrategy.newBuilder()
                    .tag("LorrolorLog")
                    .build();
            NLogger.addLogAdapter(DiskLogAdapter.getInstance(formatStrategy2));
        } else {
            // With debug off, all adapters are removed and NLogger is left with none.
            NLogger.clearLogAdapters();
        }
        // Returns 0 in both branches, so the caller cannot tell from the result whether a
        // GlobalUtil existed.
        return 0;
    }


    /**
     * @param userID   用户唯一标识
     * @param userName 用户名
     * @return
     */
    @Override
    public int login(String userID, String userName, LorrolorCoreCallback loginResult) {
        // A null or empty userID is rejected with 11001 before anything is logged or sent.
        // userName is not checked.
        if (TextUtils.isEmpty(userID)) {
            return 11001;
        }
        NLogger.i("登录操作，1，userid = " + userID + " uname = " + userName);
        // Both the status code and the asynchronous loginResult callback come from
        // NSDKMsgUtils.login.
        return NSDKMsgUtils.getInstance().login(userID, userName, loginResult);
    }

    /**
     * 判断是否存在重复登录
     *
     * @param userID
     * @return 0:不存在，2：LorroLor_UserID中存在该id
     */
    private int checkDuplicateLogin(String userID) {

        // Reads the JSON text stored under the key DuplicateLoginSP in the preferences file of the
        // same name.
        NSPHelper mNSPHelper = new NSPHelper("DuplicateLoginSP");
        String siteid = mNSPHelper.getString("DuplicateLoginSP");
        // Returns 0 (no match) for a null or blank userID or a missing stored value. A blank
        // stored value is caught by the next check.
        if (userID == null || userID.trim().length() == 0 || siteid == null) {
            return 0;
        }
        if (siteid == null || siteid.trim().length() == 0) {
            return 0;
        }
        try {
            // Only the entry whose key is DuplicateLoginSP is examined. A parse failure or a
            // missing value throws, is caught, and ends as 0.
            JSONObject jo = new JSONObject(siteid);
            Iterator i = jo.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                if (key == null || !key.equals("DuplicateLoginSP")) {
                    continue;
                }
                // The value is split on "@lorrolor@" and the first part is compared with userID.
                // For example, "u1@lorrolor@abc" gives "u1", so userID "u1" returns 2.
                String[] rdata = jo.getString(key).split("@lorrolor@");
                if (rdata[0].equals(userID)) {
                    return 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 登出
     */
    @Override
    public int logout() {
        // The status code comes unchanged from NSDKMsgUtils.logout.
        return NSDKMsgUtils.getInstance().logout();
    }


    /**
     * 开启轨迹收集
     * 支持传递一个或多个参数
     *
     * @param trailbody one or more，无轨迹参数设置为null
     */
    @Override
    public int startTrail(TrailCollector... trailbody) {
        // The varargs array is passed on as it is: a call with no arguments passes an empty array,
        // and startTrail(null) passes a null array.
        return NSDKMsgUtils.getInstance().startTrail(trailbody);
    }

    /**
     * 设置获取新增消息数量监听器
     *
     * @param mListener
     */
    @Override
    public void setOnUnreadMsgListener(OnUnreadMsgListener mListener) {
        // Registration is held by NSDKMsgUtils, not by this class.
        NSDKMsgUtils.getInstance().setOnUnreadMsgListener(mListener);
    }

    /**
     * 动态请求权限
     */
    @Override
    public void requestPermissions(Activity context, String... permissions) {
        // Uses the fixed request code 200 and drops the status code from setPermissions, so the
        // caller gets no feedback.
        setPermissions(context, 200, permissions);
    }


    /**
     * Returns 1 whether or not the window opens. In this overload the goods and template ids are
     * saved after the launch attempt.
     */
    @Override
    public int startChat(Context context, String goodsID, String settingId) {
        Intent intent = new Intent();
        String packageNmae = context.getPackageName();
        // The action is implicit, so an activity must declare a matching intent filter. For host
        // package a.b the action is a.b.chatwindow.
        intent.setAction(packageNmae + ".chatwindow");//.chatwindow
        intent.putExtra("GOODS_ID", goodsID);//初始商品链接
        intent.putExtra("templateId", settingId);//工作组标识

        startChat(intent, context);

        // Persisted in group sdkParamData under the keys GOODS_ID and TEMPLETE_ID. Any code that
        // reads them back must use these exact spellings.
        NSDKMsgUtils.getInstance().saveConfig("GOODS_ID", goodsID, "sdkParamData");
        NSDKMsgUtils.getInstance().saveConfig("TEMPLETE_ID", settingId, "sdkParamData");
        return 1;
    }

    /**
     * Same as the three-argument form plus a templateName extra, except that here the config is
     * saved before the activity is started.
     */
    @Override
    public int startChat(Context context, String goodsID, String settingId, String templateName) {
        Intent intent = new Intent();
        String packageNmae = context.getPackageName();
        intent.setAction(packageNmae + ".chatwindow");//.chatwindow
        intent.putExtra("GOODS_ID", goodsID);//初始商品链接
        intent.putExtra("templateId", settingId);//工作组标识
        intent.putExtra("templateName", templateName);

        NSDKMsgUtils.getInstance().saveConfig("GOODS_ID", goodsID, "sdkParamData");
        NSDKMsgUtils.getInstance().saveConfig("TEMPLETE_ID", settingId, "sdkParamData");
        startChat(intent, context);
        return 1;
    }

    //进行相应的页面跳转处理
    private void startChat(Intent intent, Context context) {
        // The storage check runs only for an Activity context. If it fails, nothing is started,
        // yet the public startChat still returns 1.
        if (!(context instanceof Activity) || PermisionUtils.checkStorage((Activity) context)) {
            // A context that is not an Activity has no task of its own, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The login flag on SDKCoreManager is set before the launch.
            SDKCoreManager.getInstance().setLoginFlag(true);
            // The returned list is discarded. The call only makes sure plusFunctionList is
            // non-null before the chat window opens.
            getAllDefaultPlusFunctions(context);
            context.startActivity(intent);
        }
    }


    @Override
    public void getTemplateIdInfo(LorrolorGetTemplateIdsCallbak callback) {
        // The template ids are delivered later through the callback registered with NSDKMsgUtils;
        // nothing is returned here.
        NSDKMsgUtils.getInstance().setOnGetTemplateIdInfos(callback);
    }

    @Override
    public void setOnReceiveNMsgListener(OnReceiveNMsgListener onReceiveNMsgListener) {
        NSDKMsgUtils.getInstance().setOnReceiveNMsgListener(onReceiveNMsgListener);
    }

    @Override
    public void removeReceiveNmsgListener() {
        NSDKMsgUtils.getInstance().removeReceiveNMsgListener();

    }

    @Override
    public void sendNMsg(String msgs) {
        // Null or empty text is dropped without error, and this method gives no result callback
        // for it.
        if (!TextUtils.isEmpty(msgs)) {
            NSDKMsgUtils.getInstance().sendTextMsg2Net(msgs);

        }
    }

    @Override
    public void setOnSendNmsgResultListener(OnSendMsgResultListener resultListener) {
        NSDKMsgUtils.getInstance().setSendMsgResultListener(resultListener);
    }

    @Override
    public void removeSendNmsgResultListener() {
        NSDKMsgUtils.getInstance().removeSendMsgResultListener();
    }

    @Override
    public void setOnUrlClickListener(OnUrlClickListener onMsgClickListener) {
        NSDKMsgUtils.getInstance().setOnUrlClickListener(onMsgClickListener);
    }

    @Override
    public void removeUrlClickListener() {
        NSDKMsgUtils.getInstance().removeUrlClickListener();
    }


    @Override
    public void setOnMsgLongClickListener(OnMsgLongClickListener onMsgLongClickListener) {
        NSDKMsgUtils.getInstance().setOnMsgLongClickListener(onMsgLongClickListener);
    }

    @Override
    public void removeMsgLongClickListener() {
        NSDKMsgUtils.getInstance().removeMsgLongClickListener();
    }


    @Override
    public void setOnHyperUrlListener(OnHyperUrlListener onHypermMsgListener) {
        NSDKMsgUtils.getInstance().setOnHyperMsgListener(onHypermMsgListener);
    }

    @Override
    public void setOnHyperPageListener(OnHyperPageListener onHypermPageListener) {
        NSDKMsgUtils.getInstance().setOnHyperPageListener(onHypermPageListener);
    }

    @Override
    public int startChat(Context context, ChatParamsBody chatparams) {
        // A null body falls back to empty goods and setting ids. That call still launches the chat
        // window and returns 1.
        return chatparams != null ? startChat(context, chatparams.goodsId, chatparams.settingId) : startChat(context, "", "");
    }

    @Override
    public int startChat(Context context) {
        // Passes a null ChatParamsBody, so the call ends up as startChat(context, "", "").
        return startChat(context, null);
    }


    @Override
    public int initSDK(Context context, String siteID) {
        // An empty siteID returns 203 before any state is changed.
        if (TextUtils.isEmpty(siteID)) {
            return 203;
        }

        GlobalConfig mGlobelData = new GlobalConfig();
        mGlobelData.siteId = siteID;
        // The site id is written both to the new config and to the static field on
        // GlobalUtilFactory.
        GlobalUtilFactory.siteId = siteID;
        mGlobelData.clientType = 2;

        // A server address from getFlashServer, when non-null, replaces the config's default
        // server header and is logged.
        String serverurl_tmp = NSDKMsgUtils.getInstance().getFlashServer(context);
        if (serverurl_tmp != null) {
            mGlobelData.serverHeader = serverurl_tmp;
            NLogger.t("服务器地址").i(mGlobelData.serverHeader);
        }
        // Returns the code from NSDKMsgUtils.init; no callback is passed.
        return NSDKMsgUtils.getInstance().init(context, mGlobelData, null);
    }


    /**
     * Unlike the two-argument form, this overload does not check siteID for emptiness. It passes
     * the callback on and discards init's return value.
     */
    @Override
    public void initSDK(Context context, String siteID, LorrolorCoreCallback result) {

        GlobalConfig mGlobelData = new GlobalConfig();
        mGlobelData.siteId = siteID;
        GlobalUtilFactory.siteId = siteID;
        mGlobelData.clientType = 2;

        String serverurl_tmp = NSDKMsgUtils.getInstance().getFlashServer(context);
        if (serverurl_tmp != null) {
            mGlobelData.serverHeader = serverurl_tmp;
            NLogger.t("服务器地址").i(mGlobelData.serverHeader);
        }
        NSDKMsgUtils.getInstance().init(context, mGlobelData, result);

    }


    @Override
    public void initSDK(Context context, String siteID, String serverAddress) {

        GlobalConfig mGlobelData = new GlobalConfig();
        mGlobelData.siteId = siteID;
        GlobalUtilFactory.siteId = siteID;
        // The given address is written to the existing GlobalUtil as it is, before the emptiness
        // check below.
        if (GlobalUtilFactory.getGlobalUtil() != null) {
            GlobalUtilFactory.getGlobalUtil().serverHeader = serverAddress;
        }

        // Order of choice: a non-empty serverAddress is used first. Otherwise the flash server
        // value is used when getFlashServer gives a non-null result (it is called twice here).
        // Otherwise the config default remains.
        if (!TextUtils.isEmpty(serverAddress)) {
            mGlobelData.serverHeader = serverAddress;

        } else if (NSDKMsgUtils.getInstance().getFlashServer(context) != null) {
            mGlobelData.serverHeader = NSDKMsgUtils.getInstance().getFlashServer(context);
            NLogger.t("服务器地址").i(mGlobelData.serverHeader);
        }
        mGlobelData.clientType = 2;

        NSDKMsgUtils.getInstance().init(context, mGlobelData, null);
    }

    @Override
    public void initSDK(Context context, String siteID, String serverAddress, LorrolorCoreCallback result) {
        // This overload neither sets GlobalUtilFactory.siteId nor consults getFlashServer. A null
        // or empty serverAddress leaves the config default in place.
        GlobalConfig mGlobelData = new GlobalConfig();
        mGlobelData.siteId = siteID;
        if (serverAddress != null && serverAddress.length() != 0) {
            mGlobelData.serverHeader = serverAddress;
        }
        mGlobelData.clientType = 2;

        NSDKMsgUtils.getInstance().init(context, mGlobelData, result);
    }


    @Override
    public void removeHyperMsgListener() {
        NSDKMsgUtils.getInstance().removeHyperMsgListener();
    }


    /**
     * 添加自定义功能
     *
     * @param functionName 功能名称，必填
     * @param functionIcon 功能图片，必填
     * @return 0 参数填写合法 30 名字不能为空
     */
    @Override
    public int addPlusFunction(String functionName, int functionIcon) {
        // The list is created on first use, even when the name is then rejected.
        if (customeFunctionList == null) {
            customeFunctionList = new ArrayList<FunctionSettingsBody>();
        }
        int errorCode = 0;

        // A null or blank name returns 30. The icon value is not validated.
        if (functionName == null || functionName.trim().length() == 0) {
            return 30;
        }

        FunctionSettingsBody functionSettingsBody = new FunctionSettingsBody();
        // Type 1 with isDefineFunc true marks this as a custom entry.
        functionSettingsBody.plusFunctionType = 1;
        functionSettingsBody.isDefineFunc = true;
        functionSettingsBody.functionName = functionName;
        functionSettingsBody.functionIcon = functionIcon;
        // contains relies on FunctionSettingsBody.equals, so whether a repeated name and icon
        // count as a duplicate depends on that class.
        if (!customeFunctionList.contains(functionSettingsBody)) {
            customeFunctionList.add(functionSettingsBody);
        }
        return errorCode;
    }

    /**
     * 添加系统功能
     *
     * @param functionName
     * @param functionIcon
     * @param isDefineFunction true:自定义功能，false:系统对外公开功能
     * @return
     */
    public int addSystemPlusFunction(String functionName, int functionIcon, boolean isDefineFunction) {
        if (plusFunctionList == null) {
            plusFunctionList = new ArrayList<FunctionSettingsBody>();
        }

        int errorCode = 0;

        if (functionName == null || functionName.trim().length() == 0) {
            return 30;
        }
        FunctionSettingsBody mBody = null;
        // Finds the last entry with the same name and removes it, so re-adding a name replaces
        // that entry and moves it to the end. For example, [A, B, C] with B added again becomes
        // [A, C, B].
        for (int i = 0; i < plusFunctionList.size(); i++) {
            if (plusFunctionList.get(i).functionName.equals(functionName))
                mBody = plusFunctionList.get(i);
        }

        if (mBody !=null){
            plusFunctionList.remove(mBody);
        }

        FunctionSettingsBody functionSettingsBody = new FunctionSettingsBody();
        functionSettingsBody.plusFunctionType = 1;
        functionSettingsBody.isDefineFunc = isDefineFunction;
        functionSettingsBody.functionName = functionName;
        functionSettingsBody.functionIcon = functionIcon;

        // The entry whose name equals the localized xn_function_setting string gets
        // NtSettingsActivity as its target class. This reads GlobalUtilFactory.appContext, which
        // must be set before this method runs.
        if (functionName.equals( GlobalUtilFactory.appContext.getResources().getString(R.string.xn_function_setting))){
            functionSettingsBody.functionClass = NtSettingsActivity.class;
        }

        if (!plusFunctionList.contains(functionSettingsBody)) {
            plusFunctionList.add(functionSettingsBody);
        }
        return errorCode;
    }

    /**
     * 获取所有自定义功能
     *
     * @return
     */
    public List<FunctionSettingsBody> getAllDefinePlusFunctions(Context context) {
        // Returns the live field, not a copy, so changes a caller makes to the list change the
        // stored custom functions.
        if (customeFunctionList == null) {
            customeFunctionList = new ArrayList<FunctionSettingsBody>();
            return customeFunctionList;
        }
        return customeFunctionList;
    }

    /**
     * 获取系统功能
     *
     * @param context
     * @return
     */
    public List<FunctionSettingsBody> getAllDefaultPlusFunctions(Context context) {
        // Also returns the live list, so entries added later by addSystemPlusFunction show up in a
        // list the caller already holds.
        if (plusFunctionList == null) {
            plusFunctionList = new ArrayList<FunctionSettingsBody>();
            return plusFunctionList;
        }
        return plusFunctionList;
    }

    /**
     * 清空所有SDK自带所有功能
     *
     * @param context
     */
    public void clearAllDefaultPlusFunctions(Context context) {
        // Empties the list in place, so any list already returned by getAllDefaultPlusFunctions
        // becomes empty too. A never-created list stays null.
        if (plusFunctionList != null) {
            plusFunctionList.clear();
        }
    }


    /**
     * 获用户功能开启列表
     *
     * @param context
     * @return
     */
    public List<FunctionSettingsBody> getUserDefaultPlusFunctions(Context context) {
        // Builds a new list holding the same body objects. Adding or removing entries in the
        // result leaves plusFunctionList unchanged, but changes to a body are shared.
        List<FunctionSettingsBody> firstFuncList = new ArrayList<FunctionSettingsBody>();
        List<FunctionSettingsBody> allFuncsList = getAllDefaultPlusFunctions(context);
        for (FunctionSettingsBody body : allFuncsList) {
            firstFuncList.add(body);
        }
        return firstFuncList;
    }

    /**
     * 设置功能点击回调监听器
     */
    @Override
    public void setOnPlusFunctionClickListener(OnPlusFunctionClickListener onPlusFunctionClickListener) {
        // Registration is kept by NSDKMsgUtils; this class holds no listener of its own.
        NSDKMsgUtils.getInstance().setOnPlusFunctionClickListener(onPlusFunctionClickListener);
    }

    /**
     * 移除功能点击回调监听器
     */
    @Override
    public void removePlusFunctionClickListener() {
        NSDKMsgUtils.getInstance().removePlusFunctionClickListener();
    }


    @Override
    public void setOnBackBtnListener(OnBackBtnClickListener finishChatACtivityListener) {
        NSDKMsgUtils.getInstance().setOnBackBtnClickListener(finishChatACtivityListener);
    }

    @Override
    public void setOnCloseBtnListener(OnCloseBtnClickListener closeBtnListener) {
        NSDKMsgUtils.getInstance().setOnCloseBtnClickListener(closeBtnListener);
    }

    /**
     * 删除返回按钮点击回调监听器
     */
    @Override
    public void removeBackBtnClickListener() {
        NSDKMsgUtils.getInstance().removeBackBtnClickListener();
    }

    /**
     * 删除X按钮点击回调监听器
     */
    @Override
    public void removeCloseBtnClickListener() {
        NSDKMsgUtils.getInstance().removeCloseBtnClickListener();
    }

    /**
     * 设置商品推荐回调
     *
     * @param callback
     */
    @Override
    public void setCustomGoodsUICallback(CustomGoodsUICallback callback) {
        NSDKMsgUtils.getInstance().setCustomGoodsUI(callback);
    }

    /**
     * 移除商品推荐回调
     */
    @Override
    public void removeCustomGoodsUICallback() {
        NSDKMsgUtils.getInstance().removeCustomGoodsUI();
    }

    @Override
    public void setUsersHeadIcon(Bitmap bitmap) {
        GlobalUtil _GlobalUtil = GlobalUtilFactory.getGlobalUtil();
        // A null bitmap is ignored, so this cannot clear a portrait that was set before.
        if (bitmap != null && _GlobalUtil != null) {
            _GlobalUtil.vistorPortrait = bitmap;
        }

    }

    @Override
    public void setHyperMediaData(Map<String, String> data) {
        GlobalUtil _GlobalUtil = GlobalUtilFactory.getGlobalUtil();
        // Stores the map reference itself, so later changes to the caller's map show through
        // GlobalUtil. A null map is ignored.
        if (data != null && _GlobalUtil != null) {
            _GlobalUtil.hyperdata = data;
        }
    }


    /**
     * 推送初始化函数
     *
     * @param mPushType 推送类型
     */
    @Override
    public void initNtPush(Context context, PushType mPushType) {
        if (context != null) {
            // The application context is passed on instead of the given one. A null context does
            // nothing.
            NSDKMsgUtils.getInstance().initNtPush(context.getApplicationContext(), mPushType);
        }
    }

    /**
     * 更新即时通讯推送设置标识
     *
     * @param ispush true-开启 false-关闭
     */
    @Override
    public void setPushEnable(boolean ispush) {
        NSDKMsgUtils.getInstance().setPushEnable(ispush);
    }

    /**
     * 推送消息解析
     *
     * @param extras 第三方推送给予用户的参数，需透传
     */
    @Override
    public void onReceivePushMessage(Bundle extras) {
        // The extras bundle is handed over unchanged for NSDKMsgUtils to parse.
        NSDKMsgUtils.getInstance().onReceivePushMessage(extras);
    }

    /**
     * 设置轨迹
     *
     * @param trailSignId 轨迹ID
     */
    @Override
    public void setTrailSignId(String trailSignId) {
        GlobalUtil mGlobalUtil = GlobalUtilFactory.getGlobalUtil();
        if (null != mGlobalUtil) {
            // Ignored when no GlobalUtil exists yet, so a call made too early is lost.
            mGlobalUtil.setTrailSignId(trailSignId);
        }
    }

    @Override
    public void settLoadHistoryMsgMode(int modeType) {
        GlobalUtil mGlobalUtil = GlobalUtilFactory.getGlobalUtil();
        if (mGlobalUtil != null) {
            // modeType is passed on unchecked, and the call is ignored when no GlobalUtil exists.
            mGlobalUtil.setHistoryDataMode(modeType);
        }
    }

    @Override
    public void setXNGoodsListenerCallback(XNGoodsListener xnGoodsListener) {
        NSDKMsgUtils.getInstance().setXNGoodsListener(xnGoodsListener);
    }

    @Override
    public void removeXNGoodsListenerCallback() {
        NSDKMsgUtils.getInstance().removeXNGoodsListener();
    }

    @Override
    public void setTemplateID(String templateID) {
        // An empty or null id is ignored. Otherwise the id is written to templateId on the shared
        // GlobalUtil.
        if (!TextUtils.isEmpty(templateID)) {
            GlobalUtil _GlobalUtil = GlobalUtilFactory.getGlobalUtil();
            _GlobalUtil.templateId = templateID;
        }
    }

    /**
     * 设置底部按钮点击监听
     */
    @Override
    public void setCustomButton(OnCustomButtonListener onCustomButtonListener) {
        NSDKMsgUtils.getInstance().setOnCustomButtonListener(onCustomButtonListener);
    }

    /**
     * 删除底部按钮点击监听
     */
    @Override
    public void removeCustomButton() {
        NSDKMsgUtils.getInstance().removeOnCustomButtonListener();
    }

    @Override
    public void setEncryption(int encryptionType) {
        // Stored as a static on GlobalUtilFactory without any range check.
        GlobalUtilFactory.encryption = encryptionType;
    }

    @Override
    public void changeSiteId() {
        // NSDKMsgUtils carries out the switch; nothing is passed in or returned.
        NSDKMsgUtils.getInstance().changeSiteId();
    }

    @Override
    public void setSttAppid(String appid) {
        GlobalUtil _GlobalUtil = GlobalUtilFactory.getGlobalUtil();
        if (_GlobalUtil != null){
            // Stored in GlobalUtil.xfyunAppKey. The call is ignored when no GlobalUtil exists.
            _GlobalUtil.xfyunAppKey = appid;
        }

    }


}
