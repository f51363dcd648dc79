/*
 * Serializes the device identity to a JSON string on each toString call, reading the model and OS
 * release from Build at that moment and writing any null value as an empty string.
 */
package cn.lorrolor.network.imInf.config;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息, 握手时以 toString() 的 JSON 文本发给 IM 服务:
 * {"id":机器码,"platform":"android","model":机型,"osversion":系统版本}
 */
public class Device {
    /**
     * 机器码 (GlobalUtil.getMachineId())
     */
    public String id;

    @Override
    public String toString() {
        JSONObject device = new JSONObject();
        try {
            device.put("id", id == null ? "" : id);
            device.put("platform", "android");
            device.put("model", Build.MODEL == null ? "" : Build.MODEL);
            device.put("osversion", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return device.toString();
    }
}
