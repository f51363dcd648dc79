/*
 * Exposes the JalriRo SDK to a Cordova app's JavaScript as one plugin. Cordova calls initialize
 * once, before any execute call, and initialize starts the SDK with the host activity. execute
 * compares the action name against each supported name in turn. On a match it reads positional
 * arguments from the JSON array, calls the matching static SDK method, and reports success to the
 * JavaScript callback.
 */
package com.jalriro;

import android.app.Activity;

import com.selmeno.dmhubsdk.JalriRoSDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalriRoPlugin extends CordovaPlugin {

    private Activity activity;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Kept in a field, although the SDK receives it only once, here.
        activity = cordova.getActivity();
        JalriRoSDK.init(activity);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if ("setIdentity".equals(action)) {
            // Arguments are positional: index 0 is the identity type and index 1 is its value. A
            // missing index makes getString throw JSONException, which leaves execute uncaught.
            String identityType = args.getString(0);
            String identityValue = args.getString(1);
            JalriRoSDK.setIdentity(identityType, identityValue);
            callbackContext.success();
        }

        if ("currentIdentity".equals(action)) {
            JalriRoSDK.JalriRoIdentity user = JalriRoSDK.currentIdentity();

            JSONObject jsonObject = new JSONObject();
            // Both fields are echoed back under the same keys that setIdentity reads by position.
            jsonObject.put("identityType", user.getType());
            jsonObject.put("identityValue", user.getValue());
            callbackContext.success(jsonObject);
        }

        if ("clearIdentity".equals(action)) {
            JalriRoSDK.clearIdentity();
            callbackContext.success();
        }

        if ("trackMap".equals(action)) {
            String eventId = args.getString(0);
            JSONObject jsonObject = args.getJSONObject(1);
            Map<String, Object> properties = new HashMap<String, Object>();
            if (jsonObject != null) {
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString turns each value into text, so a property sent as 3 becomes "3" in
                    // the map.
                    String value = jsonObject.getString(key);
                    properties.put(key, value);
                }
            }
            JalriRoSDK.trackMap(eventId, properties);
            callbackContext.success();
        }

        if ("track".equals(action)) {
            String eventId = args.getString(0);
            // Unlike trackMap, the JSON object is passed through unchanged, so value types are
            // kept.
            JSONObject properties = args.getJSONObject(1);
            JalriRoSDK.track(eventId, properties);
            callbackContext.success();
        }

        if ("trackOpenView".equals(action)) {
            String viewName = args.getString(0);
            JalriRoSDK.trackOpenView(viewName);
            callbackContext.success();
        }

        if ("trackExitView".equals(action)) {
            String viewName = args.getString(0);
            JalriRoSDK.trackExitView(viewName);
            callbackContext.success();
        }

        return true;
    }
}
