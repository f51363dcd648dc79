/*
 * Fetches the site's toolbar function list and sets the global util's isAvailableInviteEvaluate
 * flag. The flag ends up true only when some entry is named evaluate, in any letter case, with
 * enable equal to 1. The flag is cleared before the request, so a missing server map, an empty
 * body, another code or a parse error all leave it false.
 */
package cn.lorrolor.settings;

import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaiterSettingManager {
	
	private static WaiterSettingManager manager = null;


	public static WaiterSettingManager getInstance() {
		if (manager == null) {
			manager = new WaiterSettingManager();
		}
		return manager;
	}

	public void getChatWindowSettings(String appkey){
		GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
		if (globalUtil != null) {
			globalUtil.isAvailableInviteEvaluate = false;
			Map<String, String> servers = SDKCoreManager.getInstance().getServer("聊窗设置");
			String localSetting = "";
			if (servers != null) {
				String url = servers.get("setting_server") + "/function/toolbar/" + GlobalUtilFactory.siteId;
				Map<String, String> tokenmap = new HashMap<String, String>();
				tokenmap.put("action",SDKCoreManager.getInstance().getToken());
				Map<String, String> map = NHttpUitls.getInstance().doGet(url, tokenmap);
				NLogger.t("聊窗设置").i("url = " +url +";结果："+localSetting);
				localSetting = map.get("10");
			}
			if (!TextUtils.isEmpty(localSetting)) {
				try {
					JSONObject json =new JSONObject(localSetting);
					int code = json.optInt("code");
					// A reply with code 200 but no data array makes the length call throw; the
					// catch leaves the flag false.
					if (200 == code) {
						JSONArray jsa = json.optJSONArray("data");
						int length = jsa.length();
						for (int i = 0; i < length; i++) {	
							JSONObject jsono = jsa.optJSONObject(i);
							String name = jsono.optString("name");
							int enable = jsono.optInt("enable");
							// For example, "Evaluate" with enable 1 sets the flag, while enable 2
							// does not. Nothing in the loop clears the flag, so a later entry
							// cannot undo an earlier match.
							if (name.equalsIgnoreCase("evaluate") && enable==1) {
								globalUtil.isAvailableInviteEvaluate = true;
							}
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		
		}
		
	}
	
	
}
