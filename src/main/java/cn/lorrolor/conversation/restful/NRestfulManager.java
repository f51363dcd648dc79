/*
 * Makes REST calls to the waiter server for three jobs: a user's recent conversation ids, one page
 * of a conversation's history, and the site's template list. Each call takes its base URL from
 * SDKCoreManager.getServer under a named group and reads the response body from the "10" entry of
 * the HTTP result map. The history call also converts each returned message and stores messages
 * not yet in the local database.
 */
package cn.lorrolor.conversation.restful;

import android.text.TextUtils;

import cn.lorrolor.conversation.receive.RemoteNotifySendMessage;
import cn.lorrolor.conversation.restful.templateid.TemplateIdInfo;
import cn.lorrolor.conversation.restful.templateid.TemplateidManager;
import cn.lorrolor.dbcenter.NDbManger;
import cn.lorrolor.dbcenter.XNDbHelper;
import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述： RESTful 格式接口调用
 */
public class NRestfulManager {

    private static NRestfulManager manager = null;

    private NRestfulManager() {

    }

    /**
     * Creates the single instance on the first call, without locking.
     */
    public static NRestfulManager getInstance() {
        if (manager == null) {
            manager = new NRestfulManager();
        }
        return manager;
    }

    /**
     * 功能描述：查询并返回此人的会话列表
     *
     * @param siteid 企业id
     * @param userid 用户id
     */
    public JSONArray getCoversationListByUserid(String siteid, String userid) {
        Map<String, String> map = SDKCoreManager.getInstance().getServer("会话列表");
        String url = map.get("waiterServer") + "/evs/" + siteid + "/storage/conversationstorage?a=gcc&customerid=" + userid + "&count=5";
        Map<String, String> tokenmap = new HashMap<>();
        tokenmap.put("action", SDKCoreManager.getInstance().getToken());
        Map<String, String> doGet = NHttpUitls.getInstance().doGet(url, tokenmap);
        NLogger.t("会话列表").d("获取某个人会话列表的url: %s; 结果： %s", url, doGet.toString());
        String string = doGet.get("10");
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject jsonObject = new JSONObject(string);
                return jsonObject.optJSONArray("converids");
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 功能描述：查询某个会话的历史消息
     *
     * @param converId 会话id
     * @return 新存入数据库且属于当前接待组的消息列表，失败时返回null
     */
    public List<String> getHistoryMsgByConverId(String siteid, String converId, int page, int per_page, int order) {
        Map<String, String> map = SDKCoreManager.getInstance().getServer("历史消息");
        String url = map.get("waiterServer") + "/evs/" + siteid + "/storage/conversationstorage?a=gcm&converid=" + converId + "&page="
                + page + "&per_page=" + per_page + "&order=" + order;

        Map<String, String> tokenmap = new HashMap<>();
        tokenmap.put("action", SDKCoreManager.getInstance().getToken());
        Map<String, String> doGet = NHttpUitls.getInstance().doGet(url);
        NLogger.t("历史消息").i("获取历史消息的url: %s; 结果：%s", url, doGet.toString());
        String string = doGet.get("10");
        if (!TextUtils.isEmpty(string)) {
            try {
                List<String> historymsg = new ArrayList<>();
                JSONArray jsa = new JSONArray(string);
                int size = jsa.length();
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = jsa.getJSONObject(i);
                    RemoteNotifySendMessage remoteReceiveSendMessage = new RemoteNotifySendMessage(jsonObject, true);
                    String messagejson4db = remoteReceiveSendMessage.parseSendMessageJson(jsonObject);
                    if (!TextUtils.isEmpty(messagejson4db)) {
                        String user_id = jsonObject.optString("messageid", "");
                        XNDbHelper dbHelper = NDbManger.getInstance().getNDBHelper();
                        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                        //如果消息在数据库中没有就保存
                        if (dbHelper != null) {

                            // isLoadHistory is set on every item that reaches this check, so the
                            // last such item decides its value. For example, with two new items
                            // followed by one already stored, it ends true.
                            if (dbHelper.checkNewMsg(user_id)) {

                                dbHelper.saveMsg(messagejson4db);
                                if (converId.startsWith(GlobalUtilFactory.getGlobalUtil().templateId)) {
                                    historymsg.add(messagejson4db);
                                }
                                if (globalUtil != null)
                                    globalUtil.isLoadHistory = false;
                            } else {
                                if (globalUtil != null)
                                    GlobalUtilFactory.getGlobalUtil().isLoadHistory = true;
                            }
                        }
                    }

                }
                return historymsg;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 功能描述： 获取某个企业所有的接待组对象
     */
    public List<TemplateIdInfo> getTemplateInfoList() {
        Map<String, String> map = SDKCoreManager.getInstance().getServer("接待组列表");
        if (map == null) {
            return null;
        } else {
            String url = map.get("waiterServer") + "/evs/" + GlobalUtilFactory.siteId + "/template";
            return TemplateidManager.getInstance().getTemplateidInfo(url);
        }
    }
}
