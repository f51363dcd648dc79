/*
 * Builds an evaluation-settings URL from a site id and an optional template id, fetches it with
 * the session token, and turns the JSON reply into a list of EvaluateInfo items, one per
 * conversation evaluation item. The constructor has to find a setting_server address; without one,
 * isInitResult stays false and getEvaluationConfigs returns null before making any request. The
 * static fields titleContent, isInitEvaluation and evaluationButton are shared by all instances,
 * and each fetch resets and refills them, so they reflect the most recent call.
 */
package cn.lorrolor.settings;

import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NEvaluationConfig {
	boolean isInitResult;
	String url;
	public static boolean isInitEvaluation = false;
	/**
	 * Holds the content text of each evaluation item, in reply order; it is cleared at the start
	 * of every fetch.
	 */
	public static ArrayList<String> titleContent = new ArrayList<String>();
	public static String evaluationButton;
	public NEvaluationConfig(String siteid ,String templateid) {
		Map<String, String> server = SDKCoreManager.getInstance().getServer("评价设置");
		if (server != null && server.containsKey("setting_server")) {
			// With setting_server S, siteid a and templateid b, the URL is
			// S/evaluation/a/b?item=8&terminal=sdk.
			url=server.get("setting_server")+"/evaluation/"+siteid+"/"+templateid+"?item=8&terminal=sdk";
			// A null or empty template id replaces the URL just built with
			// S/evaluation/a?item=8&terminal=sdk.
			if (TextUtils.isEmpty(templateid)) {
				url=server.get("setting_server")+"/evaluation/"+siteid+"?item=8&terminal=sdk";
			}
			isInitResult= true;
		}else {
			isInitResult= false;
		}
	}
	
	
	public ArrayList<EvaluateInfo> getEvaluationConfigs(){
		if (!isInitResult ) {
			NLogger.t("评价设置").i("服务器地址错误");
			return null;
		}
		titleContent.clear();
		isInitEvaluation = false;
		ArrayList<EvaluateInfo> list =null;
		String token = SDKCoreManager.getInstance().getToken();
		Map<String, String> params = new HashMap<String, String>();
		params.put("action", token);
		Map<String, String> doGet = NHttpUitls.getInstance().doGet(url, params);
		NLogger.t("评价设置").i("获取评价设置的地址：%s； 结果：%s", url,doGet.toString());
		// Only the text stored under key "10" of the doGet result map is parsed; when it is empty,
		// the method returns null.
		String string = doGet.get("10");
		if (!TextUtils.isEmpty(string)) {
			try {
				// Set before parsing starts, so it stays true even when parsing then throws and
				// null is returned.
				isInitEvaluation = true;
				JSONObject json = new JSONObject(string);
				// A missing data object makes getJSONObject throw. A missing
				// conversationEvaluationItems or option array makes optJSONArray return null, so
				// the length call throws. The catch turns each of these into a null result and
				// drops any items already built.
				JSONObject jsondata = json.getJSONObject("data");
				evaluationButton = jsondata.optString("evaluationButton", "");
				JSONArray jsa = jsondata.optJSONArray("conversationEvaluationItems");
				list = new ArrayList<EvaluateInfo>();
				int count = jsa.length();
				for (int i = 0; i < count; i++) {
					JSONObject jso = jsa.optJSONObject(i);
					int optionType = jso.optInt("optionType");
					String titlecontent = jso.optString("content");
					String itemtitle = jso.optString("title");
					String result = jso.optString("result");
					titleContent.add(titlecontent);
					int rank = jso.optInt("rank");
					int userable = jso.optInt("userable");
					EvaluateInfo evaluateInfo = new EvaluateInfo();
					evaluateInfo.evaluateTitle = titlecontent;
					evaluateInfo.itemTitle = itemtitle;
					evaluateInfo.rank = rank;
					evaluateInfo.result = result;
					evaluateInfo.usealbe = userable;
					evaluateInfo.optionType = optionType;
					evaluateInfo.itemId = jso.optString("itemId");
					
					JSONArray ja = jso.optJSONArray("option");
					// The six lists are parallel, so index j in each refers to the same option;
					// optionarr keeps each option's raw JSON text, and optionId and optionItemid
					// both hold its optionId.
					evaluateInfo.optionarr = new ArrayList<String>();
					evaluateInfo.content = new ArrayList<String>();
					evaluateInfo.optionId = new ArrayList<String>();
					evaluateInfo.optionItemid = new ArrayList<String>();
					evaluateInfo.isDefault = new ArrayList<Integer>();
					evaluateInfo.itemUseable = new ArrayList<Integer>(); 
					int optionCount = ja.length();
					for (int j = 0; j < optionCount; j++) {
						JSONObject jsonob = ja.optJSONObject(j);
						String content = jsonob.optString("content");
						String itemid = jsonob.optString("optionId");
						jsonob.optInt("rank");
						int useable = jsonob.optInt("useable");
						int isDefault = jsonob.optInt("isDefault");
						evaluateInfo.itemUseable.add(useable);
						evaluateInfo.isDefault.add(isDefault);
						evaluateInfo.optionId.add(jsonob.optString("optionId"));
						evaluateInfo.optionarr.add(jsonob.toString());
						evaluateInfo.content.add(content);
						evaluateInfo.optionItemid.add(itemid);
					}
					
					list.add(evaluateInfo);
					
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
