/*
 * Adds a String put to JSONObject that skips null or empty values and logs JSON errors instead of
 * throwing them.
 */
package cn.lorrolor.conversation.msgutil;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NJSONObject extends JSONObject{
    /**
     * 值为空时不写入
     * @param key
     * @param value
     */
    public void put(String key, String value){
        if (TextUtils.isEmpty(value)){
            return;
        }else {
            try {
                super.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
