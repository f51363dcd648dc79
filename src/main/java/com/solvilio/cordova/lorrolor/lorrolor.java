/*
 * Reads an app key and an optional server address from the Cordova preferences, initializes the
 * chat SDK with them, and registers a listener that pushes unread-message notices into the page.
 * execute picks the action by name, answers success or error on the callback context, and returns
 * false for names it does not know. The activity captured in initialize is reused later to reach
 * the UI thread and to request permissions.
 */
package com.solvilio.cordova.lorrolor;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.api.inf.LorrolorAPI4User;
import cn.lorrolor.api.inf.outer.OnUnreadMsgListener;
import cn.lorrolor.manager.bean.ChatParamsBody;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.trailcollector.TrailCollector;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin bridging JavaScript actions to the Lorrolor chat SDK, and forwarding
 * unread-message events back into the page.
 */
public class lorrolor extends CordovaPlugin {
    /**
     * Stays empty until initialize reads the lorrolorAppKey preference.
     */
    private String APP_KEY = "";
    private String SERVER_ADDRESS = "";
    private Activity cordovaActivity;
    /**
     * Requested from the SDK each time a chat is opened.
     */
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };

    private LorrolorAPI4User oLorrolor = null;

    private String LOG_TAG = "lorrolor";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        APP_KEY = preferences.getString("lorrolorAppKey", "");
        SERVER_ADDRESS = preferences.getString("lorrolorServerAddressAndroid", "__DEFAULT__");
        this.cordovaActivity = cordova.getActivity();
        this.oLorrolor = Lorrolor.getInstance();

        Log.i(LOG_TAG, String.format("init: %s %s", this.APP_KEY, this.SERVER_ADDRESS));
        // The __DEFAULT__ fallback works as a marker: when the preference is absent, the SDK is
        // initialized without a server address.
        if (SERVER_ADDRESS.equals("__DEFAULT__")) {
            oLorrolor.initSDK(cordova.getActivity(), this.APP_KEY);
        } else {
            oLorrolor.initSDK(cordova.getActivity(), this.APP_KEY, this.SERVER_ADDRESS);
        }
        // Each unread-message event is turned into JSON and passed to the page's
        // window.lorrolor.__onUnReadMessageRouter.
        oLorrolor.setOnUnreadMsgListener(new OnUnreadMsgListener() {
            @Override
            public void onUnReadMsg(String from_uid, String from_name, String HuaTi, long timeStamp, int unReadCount) {
                JSONObject json = new JSONObject();
                try {
                    json.put("settingId", from_uid);
                    json.put("name", from_name);
                    json.put("message", HuaTi);
                    json.put("time", timeStamp);
                    json.put("count", unReadCount);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "构造unReadMsgJson失败");
                }
                // Built even when a put failed, so the page may get an object that holds only the
                // fields set before the failure.
                final String payload = json.toString();
                cordovaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON text is inlined as the call's argument, so the page function
                        // receives an object literal, not a string.
                        webView.loadUrl(String.format("javascript:window.lorrolor.__onUnReadMessageRouter(%s)", payload));
                    }
                });
            }
        });
    }

    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("login")) {
                // A missing or null argument becomes an empty string, so login goes ahead with an
                // empty id rather than failing.
                String userId = args.isNull(0) ? "" : args.getString(0);
                String userName = args.isNull(1) ? "" : args.getString(1);
                Log.i(LOG_TAG, String.format("login: %s %s", userId, userName));
                // The callback context is answered later, from the SDK's success or failure
                // callback, with the numeric error code on failure.
                oLorrolor.login(userId, userName, new LorrolorCoreCallback() {
                    @Override
                    public void successed() {
                        callbackContext.success();
                    }

                    @Override
                    public void failed(int errorCode) {
                        callbackContext.error(errorCode);
                    }
                });
                return true;
            }
            else if (action.equals("logout")) {
                oLorrolor.logout();
                callbackContext.success();
                return true;
            }
            else if (action.equals("sendMessage")) {
                String message = args.isNull(0) ? "" : args.getString(0);
                // Success is reported right after the call, without waiting for any delivery
                // result.
                oLorrolor.sendNMsg(message);
                callbackContext.success();
                return true;
            }
            else if (action.equals("chat")) {
                String goodsId = args.isNull(0) ? "" : args.getString(0);
                String settingId = args.isNull(1) ? "" : args.getString(1);
                Log.i(LOG_TAG, String.format("chat: %s %s", goodsId, settingId));
                // Permissions are requested and the chat is started in the same step, without
                // waiting for the user's answer.
                oLorrolor.requestPermissions(this.cordovaActivity, permissions);
                ChatParamsBody chatParamsBody = new ChatParamsBody();
                chatParamsBody.goodsId = goodsId;
                chatParamsBody.settingId = settingId;
                oLorrolor.startChat(cordova.getActivity(), chatParamsBody);
                callbackContext.success();
                return true;
            }
            else if (action.equals("trail")) {
                TrailCollector tc = new TrailCollector();
                JSONObject d = (args.isNull(0) ? new JSONObject() : args.getJSONObject(0));
                Iterator<String> iter = d.keys();
                while(iter.hasNext()) {
                    String k = iter.next();
                    // getString turns numbers and booleans into text; a key that names no public
                    // field, or names a field that is not a String, is logged and skipped while
                    // the other keys still apply.
                    String v = d.getString(k);
                    try {
                        // Each key of the payload is written to the TrailCollector field of the same name
                        tc.getClass().getField(k).set(tc, v);
                    } catch(Exception e) {
                        Log.w(LOG_TAG, String.format("尝试给tc的%s字段赋值失败:%s", k, e.toString()));
                    }
                }
                oLorrolor.startTrail(tc);
                callbackContext.success();
                return true;
            }
        } catch (Exception e) {
            callbackContext.error("error");
        }
        return false;
    }
}
