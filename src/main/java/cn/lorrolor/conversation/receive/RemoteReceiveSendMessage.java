/*
 * Converts a message body JSON into the locally stored message form. It fills the inherited
 * BaseMsg fields, builds a display JSON for the message type into message, and returns
 * getMsg4DB(). For msgtype 15 it also builds a hypermedia URL from the body's params, with several
 * values replaced by local SDK state. It then downloads the page HTML over HTTP, and optionally a
 * second snapshot page, and caches each in a static map keyed by URL that every instance shares.
 * Any exception during parsing, building or fetching makes the method return an empty string.
 */
package cn.lorrolor.conversation.receive;

import android.text.TextUtils;
import android.util.Log;

import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.msgutil.BaseMsg;
import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.servercenter.NServersManager;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述： 往客户端发送消息，只需要组成json即可使用
 *
 */
public class RemoteReceiveSendMessage extends BaseMsg {

    private JSONObject jo;
    /**
     * Static cache from a full hypermedia URL to its fetched HTML, shared by all instances and
     * never cleared in this class; a hit for the same URL skips the HTTP GET.
     */
    private static Map<String,String> htmlmap=new HashMap<String, String>();
    private boolean isHistoryMsg;

    /**
     * Rewrites each name=value pair, where the value runs up to the next &, so that it carries the
     * new value. For example, url "p?xn_cmtid=5&b=1" with name xn_cmtid and value 9 gives
     * "p?xn_cmtid=9&b=1". The name is used inside a regex and the value as a replaceAll
     * replacement string.
     */
    private String replaceReg(String url, String name, String value) {
        String regex = "(" + name + "=[^&]*)";
        return url.replaceAll(regex,name + "=" + value);
    }
    /**
     * 功能描述：解析接收到的json中相关参数，组成能在客户端展示的json，并返回入库格式的字符串
     *
     * @param body 收到的消息体
     * @return 入库用的消息字符串，失败时返回空串
     */
    public String parseSendMessageJson(JSONObject body) {
        GlobalUtil Guitl = GlobalUtilFactory.getGlobalUtil();
        NConversationManager currenctConversationManager = SDKCoreManager.getInstance().getConversationManager();
        // Every branch below reads directories, client type or template id from the global object,
        // so nothing is parsed without it.
        if (Guitl == null) {
            return "";
        }
        try {
            // Missing fields fall back to empty ids, time 0 and type 11. Because sys is set to 0
            // here, every sys == 0 check below adds sendstatus 1.
            converid = body.optString("converid", "");
            messageid = body.optString("messageid", "");
            createat = body.optLong("createat", 0);
            msgtype = body.optInt("msgtype", 11);
            status_msg = 1;
            sys = 0;
            int usertype = Guitl.clientType;
            // Type 11 wraps the text with the sender type and the whole original body as a string.
            if (msgtype == 11) {
                JSONObject jso = new JSONObject();
                String mes = body.optString("message", "");
                jso.put("message", mes);
                jso.put("sys", sys);
                jso.put("usertype", usertype);
                jso.put("body", body.toString());
                if (sys == 0) {
                    jso.put("sendstatus", 1);
                }
                message = jso.toString();
            } else if (msgtype == 12) {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("url", body.optString("url"));
                jso.put("picthumbpath", Guitl.picthumbdir + body.optString("message", ""));
                jso.put("sourceurl", body.optString("sourceurl"));
                jso.put("picpath", Guitl.picdir + body.optString("message", ""));
                jso.put("size", body.optString("size"));
                jso.put("extension", body.opt("extension"));
                jso.put("sys", sys);
                if (sys == 0) {
                    jso.put("sendstatus", 1);
                }
                jso.put("body", body.toString());
                jso.put("usertype", usertype);
                message = jso.toString();
            } else if (msgtype == 13) {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("url", body.optString("sourceurl"));
                jso.put("path", Guitl.audiodir + body.optString("message", ""));
                jso.put("size", body.optString("size"));
                jso.put("duration", body.optInt("duration"));
                jso.put("sys", sys);
                if (sys == 0) {
                    jso.put("sendstatus", 1);
                }
                jso.put("body", body.toString());
                jso.put("usertype", usertype);
                message = jso.toString();
            } else if (msgtype == 14) {
            } else if (msgtype == 15) {
                StringBuilder paramsb = new StringBuilder();
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                // getJSONObject throws when params is absent, which ends in the outer catch and an
                // empty return.
                JSONObject params = body.getJSONObject("params");
                Iterator<String> keys = params.keys();
                String hyperurl = "";
                String hyperhtml = "";
                String snaphyperhtml = null;
                Map<String, String> servers = NServersManager.getInstance().getServer("超媒体");
                String flashserver_hyperurl = servers.get("magicServer");
                String xn_snapcmtname = null;
                String xn_snapcmtid = null;
                String xn_snapresultid = null;
                int xn_snapcmttype = 0;
                // Builds the query string key by key. Each pair ends with &, so after the loop the
                // string ends in & and hmparams can be appended directly.
                while (keys.hasNext()) {
                    String key = String.valueOf(keys.next());
                    String value = params.getString(key);
                    // These keys have their incoming values replaced with local site, device,
                    // role, waiter, ntid and user values. Any other key keeps the value sent in
                    // the body.
                    if (key.equals("xn_siteid")) {
                        value = GlobalUtilFactory.siteId;
                    } else if (key.equals("xn_version")) {
                        value = "V3.1.3";
                    } else if (key.equals("xn_devicetype")) {
                        value = "AndroidApp";
                    } else if (key.equals("xn_userrole")) {
                        value = "1";
                    } else if (key.equals("xn_waiterid")) {
                        value = currenctConversationManager.waiterId;
                    } else if (key.equals("xn_ntid")) {
                        value = SDKCoreManager.getInstance().getNtid();
                    } else if (key.equals("xn_cmtid")) {
                        // xn_cmtid 保持原值
                    } else if (key.equals("userid")) {
                        value = SDKCoreManager.getInstance().getUserId();
                    } else if (key.equals("custome")) {
                    }
                    paramsb.append(key);
                    // A non-empty custome value is cut at "snapcmtinfo". For example,
                    // "a=1&snapcmtinfo={...}" keeps "a=1&" as the value and parses the JSON after
                    // "snapcmtinfo=" into the snap fields. A JSON error only leaves those fields
                    // at their defaults.
                    if (key.equals("custome") && (!value.isEmpty())) {
                        String newvalue = value;
                        Log.i("吸底超媒体测试", newvalue);
                        if (newvalue.contains("snapcmtinfo")) {
                            String prefix = newvalue.substring(0, newvalue.indexOf("snapcmtinfo"));
                            String snapJson = newvalue.replace(prefix, "");
                            snapJson = snapJson.replace("snapcmtinfo=", "");
                            newvalue = prefix;
                            try {
                                JSONObject json = new JSONObject(snapJson);
                                xn_snapcmtname = json.optString("xn_snapcmtname", "");
                                xn_snapcmtid = json.optString("xn_snapcmtid", "");
                                xn_snapresultid = json.optString("xn_snapresultid", "");
                                xn_snapcmttype = json.optInt("xn_snapcmttype", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The value is encoded, then %3D and %26 are turned back into = and &, so
                        // that pairs inside custome stay query separators.
                        newvalue = URLEncoder.encode(newvalue);
                        newvalue = newvalue.replace("%3D", "=");
                        newvalue = newvalue.replace("%26", "&");
                        paramsb.append("=").append(newvalue).append("&");
                    } else {
                        // Every other value is fully URL-encoded.
                        paramsb.append("=").append(URLEncoder.encode(value)).append("&");
                    }
                }
                // Global hyperdata entries become the JSON for hmparams; hmparams is empty when
                // there are none.
                Map<String, String> mapdata = Guitl.hyperdata;
                JSONObject json = new JSONObject();
                if (mapdata != null) {
                    Set<String> set4data = mapdata.keySet();
                    for (String key : set4data) {
                        json.put(key, mapdata.get(key));
                    }
                }
                hyperurl = flashserver_hyperurl + "/magicbox/index?" + paramsb + "hmparams=" + (json.length() == 0 ? "" : json.toString());
                String hyperUrlSnap = null;
                int position = body.optInt("position", 0);
                // Appending the current time makes the URL for position 10 or 11 differ on every
                // call, so such URLs do not match earlier cache keys.
                if (position == 10 || position == 11) {//追加 templateid、datetime、pagelevel 参数
                    hyperurl += "&templateid=" + GlobalUtilFactory.getGlobalUtil().templateId + "&datetime=" + System.currentTimeMillis() + "&pagelevel="+ GlobalUtilFactory.getGlobalUtil().pageLevel;
                }
                // Looks up the HTML cached for this exact URL; the lookup happens before any
                // snapcmtinfo pair is blanked below.
                if(htmlmap != null && htmlmap.size() > 0){
                    Set<String> set4html = htmlmap.keySet();
                    for(String key:set4html){
                        if(key.equals(hyperurl)){
                            hyperhtml = htmlmap.get(key);
                        }
                    }
                }
                if (htmlmap != null && htmlmap.size() > 0) {
                    Set<String> set4html = htmlmap.keySet();
                    for (String key : set4html) {
                        if (key.equals(hyperUrlSnap)) {
                            snaphyperhtml = htmlmap.get(key);
                        }
                    }
                }

                // A snapshot URL is built only when custome carried snapcmtinfo with a non-empty
                // xn_snapcmtname. It extends hyperurl, swaps in the snapshot's xn_cmtid, resultId
                // and encoded xn_cmtname, and blanks snapcmtinfo. The snapshot page is fetched on
                // every such call without checking the cache, and the result is then stored under
                // the snapshot URL.
                if(!TextUtils.isEmpty(xn_snapcmtname)){
                    hyperUrlSnap = hyperurl + "&xn_snapcmttype=" + xn_snapcmttype+
                            "&templateid=" + GlobalUtilFactory.getGlobalUtil().templateId +
                            "&datetime=" + System.currentTimeMillis()+
                            "&pagelevel="+ GlobalUtilFactory.getGlobalUtil().pageLevel;
                    hyperUrlSnap=replaceReg(hyperUrlSnap,"xn_cmtid",xn_snapcmtid);
                    hyperUrlSnap=replaceReg(hyperUrlSnap,"resultId",xn_snapresultid);

                    hyperUrlSnap=replaceReg(hyperUrlSnap,"xn_cmtname",URLEncoder.encode(xn_snapcmtname));
                    hyperUrlSnap=replaceReg(hyperUrlSnap,"snapcmtinfo","");
                    hyperurl=replaceReg(hyperurl,"snapcmtinfo","");
                    Map<String, String> map = NHttpUitls.getInstance().doGet(hyperUrlSnap);
                    snaphyperhtml = map.get("10");
                    htmlmap.put(hyperUrlSnap, snaphyperhtml);
                }
                NLogger.t("超媒体").i("超媒体链接snap  url= " + hyperUrlSnap);
                // The main page is fetched only when the cache had nothing for it. A null or empty
                // result is still stored, so the next call with the same URL fetches again.
                if (TextUtils.isEmpty(hyperhtml)) {
                    Map<String, String> map = NHttpUitls.getInstance().doGet(hyperurl);
                    hyperhtml = map.get("10");
                    htmlmap.put(hyperurl, hyperhtml);
                }
                NLogger.t("超媒体").i("超媒体链接url= " + hyperurl);
                jso.put("hyperhtml", hyperhtml);
                jso.put("hyperurl", hyperurl);
                jso.put("position", position);
                // Snapshot fields are added only when snapshot HTML came back non-empty.
                if(!TextUtils.isEmpty(snaphyperhtml)){
                    jso.put("snaphyperhtml", snaphyperhtml);
                    jso.put("hyperUrlSnap",hyperUrlSnap);
                }
                message = jso.toString();
            } else if (msgtype == 17) {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("url", body.optString("url"));
                jso.put("filepath", Guitl.filedir + body.optString("message", ""));
                jso.put("size", body.optString("size"));
                jso.put("extension", body.opt("extension"));
                jso.put("sys", sys);
                jso.put("usertype", usertype);
                if (sys == 0) {
                    jso.put("sendstatus", 1);
                }
                jso.put("body", body.toString());
                message = jso.toString();
            } else {
                JSONObject jso = new JSONObject();
                jso.put("message", body.optString("message", ""));
                jso.put("body", body.toString());
                jso.put("sys", sys);
                jso.put("usertype", usertype);
                if (sys == 0) {
                    jso.put("sendstatus", 1);
                }
                message = jso.toString();
            }
            superMsgType = 2;
            try {
                // The template id is the converid up to its last underscore, so "abc_def_123"
                // gives "abc_def". With no underscore or an empty converid, substring(0, -1)
                // throws and the global template id is used instead.
                templateId = converid.substring(0, converid.lastIndexOf("_"));
            } catch (Exception e) {
                templateId = Guitl.templateId;
            }
            return getMsg4DB();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
