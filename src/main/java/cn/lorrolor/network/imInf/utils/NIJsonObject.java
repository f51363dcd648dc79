/*
 * JSONObject subclass whose putString stores a value only when both key and value are non-null and
 * non-empty, and otherwise leaves the key absent.
 */
package cn.lorrolor.network.imInf.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NIJsonObject extends JSONObject {

    public void putString(String key, String value){
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)){
            try {
                super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
