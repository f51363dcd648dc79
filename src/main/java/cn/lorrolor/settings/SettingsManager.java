/*
 * Loads server-side settings for the chat SDK and posts leave messages. The settings cover the
 * chat window (leave-message form, enterprise name and logo, sdk feature flags), conversation
 * summaries, fast responses and fast questions. Most fetches follow the same path: look up a
 * server map by tag through SDKCoreManager, send a GET with the token as the action parameter,
 * read the body under key "10" of the result map, and parse the JSON into beans. Chat window text
 * goes through parseSetting. parseSetting writes fields on the conversation manager and caches the
 * text under "chatwindowsettings" for the current ntid once a network-path text parses. It reports
 * the outcome through NConverCoreListener. destroyInstatnce drops the singleton, so the next
 * getInstance call creates a new one.
 */
package cn.lorrolor.settings;

import android.text.TextUtils;

import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.msgutil.LeaveMsgSettingBody;
import cn.lorrolor.conversation.send.NFastQuestion;
import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.io.NConverCoreListener;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    private static SettingsManager settingsmanager = null;

    private SettingsManager() {
    }


    public static SettingsManager getInstance() {
        if (settingsmanager == null) {
            settingsmanager = new SettingsManager();
        }
        return settingsmanager;
    }

    public void destroyInstatnce() {
        if (settingsmanager != null)
            settingsmanager = null;
    }

    /**
     * Clears leaveMsgNotice first. When checkNetState is false, nothing else happens and the
     * listener is never called. When the network path falls back to the cache, netFlag is still
     * true, so the cached text is saved again after it parses.
     */
    @SuppressWarnings("static-access")
    public void getChatWindowSettings(String appkey, NConverCoreListener callbackListener) {
        GlobalUtilFactory.getGlobalUtil().leaveMsgNotice = null;
        String localSetting = "";
        boolean netFlag = false;
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (globalUtil.checkNetState()) {
            Map<String, String> servers = SDKCoreManager.getInstance().getServer("聊窗设置");
            if (servers != null) {
                // With setting_server S, the URL is S/webChat/<siteId>/sdk.
                String chatWondowUrl = servers.get("setting_server") + "/webChat/" + GlobalUtilFactory.siteId + "/sdk";
                Map<String, String> tokenmap = new HashMap<String, String>();
                tokenmap.put("action", SDKCoreManager.getInstance().getToken());
                Map<String, String> map = NHttpUitls.getInstance().doGet(chatWondowUrl, tokenmap);
                NLogger.t("聊窗设置").i("网络获取: " + chatWondowUrl + "  result = " + map.toString());
                localSetting = map.get("10");
                // fall back to the cached settings when the request returned nothing
                if (TextUtils.isEmpty(localSetting)) {
                    localSetting = (String) SDKCoreManager.getInstance().getConfig(SDKCoreManager.getInstance().getNtid(), "", "chatwindowsettings");
                }
                // True means the text came through the network path and parseSetting will save it
                // as the new cache once it parses.
                netFlag = true;
            } else {
                localSetting = (String) SDKCoreManager.getInstance().getConfig(SDKCoreManager.getInstance().getNtid(), "", "chatwindowsettings");
                netFlag = false;
            }
            parseSetting(appkey, callbackListener, localSetting, netFlag);
        }
    }

    /**
     * Parses the cached text with no listener and netFlag false, so nothing is saved or reported.
     * It returns the raw cached text whether or not that text parsed.
     */
    public String getChatWindowSettingsForLocal(String appkey) {
        String localSetting = "";
        boolean netFlag = false;
        localSetting = (String) SDKCoreManager.getInstance().getConfig(SDKCoreManager.getInstance().getNtid(), "", "chatwindowsettings");
        parseSetting(appkey, null, localSetting, netFlag);
        return localSetting;
    }

    /**
     * Applies the chat window settings JSON to the conversation manager and reports the result to
     * the listener. A JSONException stops the parse partway, leaving the fields assigned so far in
     * place, and the listener is told the load failed.
     */
    private void parseSetting(String appkey, NConverCoreListener callbackListener, String localSetting, boolean netFlag) {
        // Null or empty text skips parsing and goes straight to the failure callback.
        if (!TextUtils.isEmpty(localSetting)) {
            NConversationManager conversationManager = SDKCoreManager.getInstance().getConversationManager();
            try {
                JSONObject chatInfoJso = new JSONObject(localSetting);
                NLogger.t("聊窗设置").i(chatInfoJso.toString());
                // data and leaveMsg are required; if either is missing a JSONException is thrown
                // and the failure callback is made.
                JSONObject data = chatInfoJso.getJSONObject("data");
                JSONObject leavejso = data.getJSONObject("leaveMsg");
                int useable = leavejso.optInt("useable", 0);
                int plan = leavejso.optInt("plan", 0);
                String url = leavejso.optString("url", "");
                // Plan and URL are stored whatever the useable value is, so they are set even when
                // leaving messages is disabled.
                conversationManager.leaveMsgPlan = plan;
                conversationManager.leaveMsgURL = url;

                int isNotice = leavejso.optInt("isNotice", 0);
                String noticeContent = "";
                if (leavejso.has("noticeContent")) {
                    noticeContent = leavejso.optString("noticeContent", "");
                }
                String creater = leavejso.optString("creater", "");
                // Any non-zero value enables leaving messages; for example, useable 2 gives true.
                if (useable != 0) {
                    conversationManager.isAvailableLeavemsg = true;
                } else {
                    conversationManager.isAvailableLeavemsg = false;
                }
                // The params list is read only when a params array is present.
                if (leavejso.optJSONArray("params") != null) {
                    JSONArray paramsJsa = leavejso.getJSONArray("params");

                    List<LeaveMsgSettingBody> leaveMsgSettingList = new ArrayList<>();
                    for (int i = 0; i < paramsJsa.length(); i++) {
                        JSONObject setting = paramsJsa.optJSONObject(i);
                        if (setting != null) {
                            LeaveMsgSettingBody leaveMsgSettingBody = new LeaveMsgSettingBody();
                            leaveMsgSettingBody.title = setting.optString("title", "");
                            leaveMsgSettingBody.required = setting.optInt("isRequired", 0);
                            leaveMsgSettingBody.show = setting.optInt("show", 0);
                            leaveMsgSettingBody.value = setting.optString("value", "");
                            leaveMsgSettingBody.message = setting.optString("message", "");
                            leaveMsgSettingList.add(leaveMsgSettingBody);
                        }
                    }
                    // onLeaveMsgInfo is called only inside this branch, so a reply without a
                    // params array never reaches it; the template id comes from the global util.
                    if (callbackListener != null) {
                        callbackListener.onLeaveMsgInfo(appkey, GlobalUtilFactory.getGlobalUtil().templateId, useable, isNotice, noticeContent, creater, leaveMsgSettingList);
                    }

                }
                // The value is inverted: an absent or 0 autoconnect gives 1, and any non-zero
                // value (for example 3) gives 0.
                int autoconnect = data.optInt("autoconnect", 0) == 0 ? 1 : 0;
                String logo = data.optString("logo", "");
                conversationManager.enterpriseLogo = logo;
                String name = data.optString("name", "");
                conversationManager.enterpriseName = name;
                // These defaults apply only when there is no sdk object. In that case
                // enable_evaluate is 0, but inside an sdk object a missing enable_evaluate reads
                // as 1.
                int common_problems = 1;
                int enable_smallVideo = 1;
                int enable_voiceInfo = 1;
                int enable_face = 1;
                int enable_picture = 1;
                int enable_evaluate = 0;
                int enable_staffservice = 1;
                int enable_voice_recognition = 1;
                int voice_recognition_position = 1;
                int enable_input_guide = 1;
                // The sdk flags are read only when an sdk object is present.
                if (data.optJSONObject("sdk") != null) {
                    JSONObject sdkjso = data.getJSONObject("sdk");
                    if (sdkjso != null) {
                        common_problems = sdkjso.optInt("common_problems", 1);
                        enable_smallVideo = sdkjso.optInt("enable_smallVideo", 1);
                        enable_voiceInfo = sdkjso.optInt("enable_voiceInfo", 1);
                        enable_face = sdkjso.optInt("enable_face", 1);
                        enable_picture = sdkjso.optInt("enable_picture", 1);
                        enable_evaluate = sdkjso.optInt("enable_evaluate", 1);
                        enable_staffservice = sdkjso.optInt("enable_staffservice", 1);
                        enable_voice_recognition = sdkjso.optInt("enable_voice_recognition", 1);
                        voice_recognition_position = sdkjso.optInt("voice_recognition_position", 1);
                        enable_input_guide = sdkjso.optInt("enable_input_guide", 1);
                        // The flags are copied to the conversation manager only when clientType is
                        // 2. For any other client type, or with no sdk object, those fields keep
                        // their earlier values and only enable_evaluate reaches the callback.
                        if (GlobalUtilFactory.getGlobalUtil().clientType == 2) {
                            conversationManager.enable_evaluate = enable_evaluate;
                            conversationManager.enable_face = enable_face;
                            conversationManager.enable_picture = enable_picture;
                            conversationManager.enable_smallVideo = enable_smallVideo;
                            conversationManager.enable_voiceInfo = enable_voiceInfo;
                            conversationManager.common_problems = common_problems;
                            conversationManager.enable_staffservice = enable_staffservice;

                            conversationManager.voice_recognition_position = voice_recognition_position;
                            conversationManager.enable_voice_recognition = enable_voice_recognition;
                            conversationManager.enable_input_guide = enable_input_guide;
                        }
                    }
                }
                if (netFlag) {
                    // The text is saved as the new cache only after it has parsed.
                    SDKCoreManager.getInstance().saveConfig(SDKCoreManager.getInstance().getNtid(), localSetting, "chatwindowsettings");
                }
                if (callbackListener != null)
                    callbackListener.onSettingsInfo(name, logo, autoconnect, enable_evaluate, localSetting);
            } catch (JSONException e) {
                e.printStackTrace();
                loadSettingFail(callbackListener);
            }
        } else {
            loadSettingFail(callbackListener);
        }
    }

    /**
     * Reports failure with an empty name, logo and text, an evaluate flag of 0, and the
     * conversation manager's current autoconnect value; fields already written by a partial parse
     * stay as they are.
     */
    private void loadSettingFail(NConverCoreListener callbackListener) {
        if (callbackListener != null) {
            callbackListener.onSettingsInfo("", "", SDKCoreManager.getInstance().getConversationManager().autoconnect, 0, "");
        }
    }

    /**
     * Requests S/summary/<siteId>/entire. It returns a list only when success is true and code is
     * 200; with no server map, an empty body, another code or a parse error it returns null.
     */
    public List<NConversationSummary> getSummarys(String siteId) {
        Map<String, String> servers = SDKCoreManager.getInstance().getServer("会话总结");
        if (servers != null) {
            String url = servers.get("setting_server") + "/summary/" + siteId + "/entire";
            Map<String, String> param = new HashMap<>();
            param.put("action", SDKCoreManager.getInstance().getToken());
            Map<String, String> resultmap = NHttpUitls.getInstance().doGet(url, param);
            String result = resultmap.get("10");
            NLogger.t("会话总结").i("url：" + url + "结果：" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    boolean res = json.optBoolean("success");
                    if (res && code == 200) {
                        JSONArray data = json.optJSONArray("data");
                        return parseSummaryJson(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }

    /**
     * Returns null for null input and an empty list for an empty array. A non-object entry makes
     * getJSONObject throw, which turns the whole result into null, so the list is all or nothing;
     * rank and type default to 1.
     */
    public List<NConversationSummary> parseSummaryJson(JSONArray summarydata) {
        List<NConversationSummary> summarys = null;
        if (summarydata == null)
            return null;
        try {
            JSONArray summary = summarydata;
            summarys = new ArrayList<>();
            int j = summary.length();
            for (int i = 0; i < j; i++) {
                NConversationSummary summaryBody = new NConversationSummary();
                JSONObject json = summary.getJSONObject(i);
                // An entry without a children array gets an empty children text.
                summaryBody.children = json.optString("children", "");
                summaryBody.content = json.optString("content", "");
                summaryBody.createdTime = json.optLong("createdTime", 0);
                summaryBody.creater = json.optString("creater", "");
                summaryBody.isCommon = json.optBoolean("isCommon", false);
                summaryBody.parentid = json.optString("parentid", "");
                summaryBody.rank = json.optInt("rank", 1);
                summaryBody.siteid = json.optString("siteid", "");
                summaryBody.startTime = json.optLong("startTime", 0);
                summaryBody.stopTime = json.optLong("stopTime", 0);
                summaryBody.summaryid = json.optString("summaryid", "");
                summaryBody.type = json.optInt("type", 1);
                summaryBody.updatedTime = json.optLong("updatedTime", 0);
                summaryBody.updater = json.optString("updater", "");
                summarys.add(summaryBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
            summarys = null;
        }

        return summarys;
    }

    /**
     * A null or empty site id returns null without a request. The query depends on which of
     * templateid and userid are non-empty; for example, templateid t with no userid gives
     * S/fastResponse/<siteid>?templateid=t, and both give ?templateid=t&userid=u.
     */
    public List<NFastResponseBean> getFastRespones(String siteid, String templateid, String userid) {
        if (TextUtils.isEmpty(siteid))
            return null;
        Map<String, String> servers = SDKCoreManager.getInstance().getServer("常用话术");
        if (servers != null) {
            String url = servers.get("setting_server");
            String fastResponseUrl = url;
            if (TextUtils.isEmpty(templateid) && TextUtils.isEmpty(userid)) {
                fastResponseUrl = url + "/fastResponse/" + siteid;
            } else if (!TextUtils.isEmpty(templateid) && TextUtils.isEmpty(userid)) {
                fastResponseUrl = url + "/fastResponse/" + siteid + "?templateid=" + templateid;
            } else if (TextUtils.isEmpty(templateid) && !TextUtils.isEmpty(userid)) {
                fastResponseUrl = url + "/fastResponse/" + siteid + "?userid=" + userid;
            } else {
                fastResponseUrl = url + "/fastResponse/" + siteid + "?templateid=" + templateid + "&userid=" + userid;
            }
            Map<String, String> param = new HashMap<>();
            param.put("action", SDKCoreManager.getInstance().getToken());
            Map<String, String> resultmap = NHttpUitls.getInstance().doGet(fastResponseUrl, param);
            String result = resultmap.get("10");
            NLogger.t("常用话术").i("url= " + url + ";结果：" + result);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    boolean res = json.optBoolean("success");
                    // As with summaries, only success true together with code 200 leads to
                    // parsing; every other outcome falls through to null.
                    if (res && code == 200) {
                        JSONArray data = json.optJSONArray("data");
                        return parseNFastResponseJson(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A non-object entry makes optJSONObject return null, and the next call on it throws. The
     * catch then returns null for the whole list without printing a trace. A group without a
     * fastResponses array gets a null fastResponses field.
     */
    public List<NFastResponseBean> parseNFastResponseJson(JSONArray data) {
        List<NFastResponseBean> fastResponseBeanList = null;
        if (data == null)
            return null;
        try {
            JSONArray array = data;
            fastResponseBeanList = new ArrayList<>();
            int j = array.length();
            for (int i = 0; i < j; i++) {
                JSONObject json = array.optJSONObject(i);
                NFastResponseBean fastBean = new NFastResponseBean();
                JSONArray jsonArray = json.optJSONArray("fastResponses");
                fastBean.fastResponses = parseNfFastResponseChildrensJson(jsonArray);
                fastBean.groupId = json.optString("groupId", "");
                fastBean.groupName = json.optString("groupName", "");
                fastBean.createrTime = json.optLong("createrTime", 0);
                fastBean.level = json.optInt("level", 0);
                fastBean.remark = json.optString("remark", "");
                fastBean.templateid = json.optString("templateid", "");
                fastBean.updater = json.optString("updater", "");
                fastBean.updateTime = json.optLong("updateTime", 0);
                fastBean.userid = json.optString("userid", "");
                fastResponseBeanList.add(fastBean);
            }
        } catch (Exception e) {
            fastResponseBeanList = null;
        }

        return fastResponseBeanList;
    }

    /**
     * The same all-or-nothing rule applies here: one non-object entry makes the whole result null.
     * Missing type defaults to 1, and level and rank default to 0.
     */
    public List<NFastResponseChildren> parseNfFastResponseChildrensJson(JSONArray fastResponese) {
        List<NFastResponseChildren> fastResponseChildrenList = null;
        if (fastResponese == null)
            return null;
        try {
            JSONArray summary = fastResponese;
            fastResponseChildrenList = new ArrayList<>();
            int j = summary.length();
            for (int i = 0; i < j; i++) {
                JSONObject json = summary.optJSONObject(i);
                NFastResponseChildren ch = new NFastResponseChildren();
                ch.response = json.optString("response", "");
                ch.type = json.optInt("type", 1);
                ch.createrTime = json.optLong("createrTime", 0);
                ch.groupId = json.optString("groupId", "");
                ch.itemId = json.optString("itemId", "");
                ch.level = json.optInt("level", 0);
                ch.rank = json.optInt("rank", 0);
                ch.siteid = json.optString("siteid", "");
                ch.title = json.optString("title", "");
                fastResponseChildrenList.add(ch);
            }
        } catch (Exception e) {
            e.printStackTrace();
            fastResponseChildrenList = null;
        }

        return fastResponseChildrenList;
    }

    /**
     * Builds S/evs/<siteId>/storage/fastQuestion?<params> from the im_http entry, where the params
     * come from NFastQuestion. A non-empty template id is also appended as templateid. The GET
     * carries no token. An empty or null body is returned as an empty string rather than null.
     */
    public String getFastQuestion(String templateid, String eType) {
        NFastQuestion fastQuestion = new NFastQuestion(GlobalUtilFactory.siteId, templateid, eType);
        String fast = fastQuestion.getParam();
        String url = SDKCoreManager.getInstance().getServer("常见问题").get("im_http") + "/evs/" + GlobalUtilFactory.siteId + "/storage/" + "fastQuestion?" + fast;
        if (!TextUtils.isEmpty(templateid)) {
            url = SDKCoreManager.getInstance().getServer("常见问题").get("im_http") + "/evs/" + GlobalUtilFactory.siteId + "/storage/" + "fastQuestion?" + fast + "&templateid=" + templateid;
        }
        Map<String, String> resultmap = NHttpUitls.getInstance().doGet(url);
        String fastQuestionStr = resultmap.get("10");
        if (TextUtils.isEmpty(fastQuestionStr)) {
            fastQuestionStr = "";
        }
        return fastQuestionStr;
    }

    /**
     * Posts the caller's text as param, with action set to "json" rather than the token, to
     * S/leaveMsg/addLeaveMsg/<siteId>; the response is not read.
     */
    public void sendLeaveMsg(String leaveinfos) {
        String contentUrl = SDKCoreManager.getInstance().getServer("留言").get("setting_server") + "/leaveMsg/addLeaveMsg/" + GlobalUtilFactory.siteId;
        Map<String, Object> params = new HashMap<>();
        params.put("action", "json");
        params.put("param", leaveinfos);
        NHttpUitls.getInstance().doPost(contentUrl, params);
    }
}
