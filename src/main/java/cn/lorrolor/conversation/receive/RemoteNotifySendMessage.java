/*
 * Turns an incoming message notification into the message record held in BaseMsg fields: the
 * constructor keeps the raw notification and a history flag, parseSendMessageJson() pulls out its
 * "body" object, and the overload copies ids, time and type into inherited fields, then builds a
 * per-msgtype JSON payload stored as the message string. For msgtypes 12, 13 and 17, local paths
 * join a directory from the global util with the last name segment of the body's message. msgtype
 * 15 assembles a magicbox URL from the body's params, with several values replaced by local
 * session data, fetches its HTML (plus a snapshot page when custome carries snapcmtinfo) and
 * caches results in a static map shared by all instances. The result is what getMsg4DB() returns,
 * or "" when the notification, body or global util is missing, a history message is filtered out,
 * or parsing throws.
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

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotifySendMessage extends BaseMsg {

    /**
     * Raw notification; may be null, which parseSendMessageJson() turns into an empty result.
     */
    private JSONObject jo;

    /**
     * Set once by the constructor; it only affects the history filter in the body parser.
     */
    private boolean isHistoryMsg;

    public RemoteNotifySendMessage(JSONObject json, boolean isHistoryMessage) {
        jo = json;
        isHistoryMsg = isHistoryMessage;
    }

    /**
     * 解析接收消息
     */
    public String parseSendMessageJson() {

        // "" is the only failure signal: a null notification, a missing or JSON-null "body", or
        // any exception all give an empty string.
        if (jo == null) {
            return "";
        }
        if (jo.isNull("body")) {
            return "";
        }
        try {
            // optJSONObject gives null when body is not an object; the overload then fails on its
            // first body read and returns "" from its own catch.
            JSONObject body = jo.optJSONObject("body");
            return parseSendMessageJson(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Cache from a full request URL to the HTML fetched for it, shared by every instance; this
     * class only adds entries and never removes them.
     */
    private static Map<String,String> htmlmap = new HashMap<>();
    /**
     * Fills the inherited fields converid, messageid, createat, msgtype, sys, touser, message,
     * superMsgType and templateId, then returns getMsg4DB(); a null util returns "" before any
     * field is touched.
     */
    public String parseSendMessageJson(JSONObject body) {

        GlobalUtil util = GlobalUtilFactory.getGlobalUtil();
        // Fetched before the util check but read only when a msgtype 15 params key is xn_waiterid.
        NConversationManager conversationManager = SDKCoreManager.getInstance().getConversationManager();

        if (util == null) {
            return "";
        }


        try {

            //全局消息赋值
            converid = body.optString("converid", "");
            messageid = body.optString("messageid", "");
            createat = body.optLong("createat", 0L);
            // A missing msgtype defaults to 11 and a missing sys to -1; with sys -1 no branch adds
            // sendstatus.
            msgtype = body.optInt("msgtype", 11);
            sys = body.optInt("sys", -1);

            // This check runs before touser and message are set, so a dropped history message
            // leaves both unchanged.
            if (isHistoryMsg) {
                if (sys != 0 && util.clientType == 2) {//历史消息中 sys 不为 0 的消息在该客户端类型下过滤掉
                    return "";
                }
            }

            // type starts as util.clientType; a non-empty fromuser replaces it with its "type"
            // (optInt gives 0 if absent), and a missing or non-object fromuser throws, setting
            // type to 1 and leaving otheruser null.
            int type = util.clientType;
            //用户信息存在时候
            JSONObject otheruser = null;
            try {
                otheruser = body.getJSONObject("fromuser");
                if (otheruser.length() != 0) {
                    type = otheruser.optInt("type");
                    String userid = otheruser.optString("userid", "");
                    // A message whose sender is the local ntid leaves touser unchanged; only
                    // another sender's userid is stored.
                    if (!userid.equals(SDKCoreManager.getInstance().getNtid())) {
                        touser = otheruser.optString("userid", "");
                    }
                }
            } catch (Exception e) {
                type = 1;
            }

            JSONObject msg = null;

            // Each branch builds a fresh payload; where checked, sendstatus 1 is written only when
            // sys is exactly 0.
            if (msgtype == 11) {
                msg = new JSONObject();

                String message = body.optString("message", "");
                msg.put("message", message);
                msg.put("sys", sys);
                msg.put("usertype", type);

                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }
                if (sys == 0) {
                    msg.put("sendstatus", 1);
                }

                this.message = (msg.toString());
            } else if (msgtype == 12) {

                msg = new JSONObject();
                msg.put("message", body.optString("message", ""));
                msg.put("url", body.optString("url"));
                // localFileName keeps only the last path segment, e.g. message "a/b/c.jpg" gives
                // util.picthumbdir + "c.jpg"; the same name is reused for picpath.
                msg.put("picthumbpath", util.picthumbdir + localFileName(body.optString("message", "")));
                msg.put("sourceurl", body.optString("sourceurl"));
                msg.put("picpath", util.picdir + localFileName(body.optString("message", "")));
                msg.put("size", body.optString("size"));
                msg.put("extension", body.opt("extension"));
                msg.put("sys", sys);
                if (sys == 0) {
                    msg.put("sendstatus", 1);
                }
                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }

                msg.put("usertype", type);

                this.message = msg.toString();
            } else if (msgtype == 13) {
                msg = new JSONObject();
                msg.put("message", body.optString("message", ""));
                // optString returns "" for a missing key, so an absent or empty sourceurl falls
                // back to url.
                String url = body.optString("sourceurl");
                if (TextUtils.isEmpty(url)) {
                    url = body.optString("url");
                }
                msg.put("url", url);
                msg.put("path", util.audiodir + localFileName(body.optString("message", "")));
                msg.put("size", body.optString("size"));
                msg.put("duration", body.optInt("duration"));
                msg.put("sys", sys);
                if (sys == 0) {
                    msg.put("sendstatus", 1);
                }
                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }
                msg.put("usertype", type);

                this.message = msg.toString();

            } else if (msgtype == 14) {
                // This payload carries no message text or local path, only the two URLs and the
                // duration (0 when absent).
                msg = new JSONObject();
                msg.put("url", body.optString("url"));
                msg.put("sourceurl", body.optString("sourceurl"));
                msg.put("duration", body.optInt("duration"));
                msg.put("sys", sys);
                if (sys == 0) {
                    msg.put("sendstatus", 1);
                }
                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }

                msg.put("usertype", type);
                this.message = (msg.toString());
            } else if (msgtype == 15) {
                // 判断是超媒体
                StringBuilder paramsb = new StringBuilder();

                msg = new JSONObject();


                msg.put("message", body.optString("message", ""));

                // getJSONObject throws when params is missing or not an object, and the outer
                // catch then makes the whole parse return "".
                JSONObject params = body.getJSONObject("params");
                // Pairs are appended in the JSONObject's own key order, which fixes their order in
                // the URL.
                Iterator keys = params.keys();

                Map<String, String> servers = NServersManager.getInstance().getServer("超媒体");
                final String flashserver_hyperurl= servers.get("magicServer");
                // These stay null or 0 unless custome carries parseable snapcmtinfo; a null
                // xn_snapcmtname later skips the snapshot request.
                String xn_snapcmtname = null, xn_snapcmtid = null, xn_snapresultid = null;

                int xn_snapcmttype = 0;

                while (keys.hasNext()) {
                    String param_key = String.valueOf(keys.next());
                    String param_value = params.getString(param_key);
                    // Known keys get local values (site id, fixed version and device type, role
                    // "1", waiter id, ntid, user id) instead of the server's.
                    if (param_key.equals("xn_siteid")) {
                        param_value = GlobalUtilFactory.siteId;
                    } else if (param_key.equals("xn_version")) {
                        param_value = "V3.1.3";
                    } else if (param_key.equals("xn_devicetype")) {
                        param_value = "AndroidApp";
                    } else if (param_key.equals("xn_userrole")) {
                        param_value = "1";
                    } else if (param_key.equals("xn_waiterid")) {
                        param_value = conversationManager.waiterId;
                    } else if (param_key.equals("xn_ntid")) {
                        param_value = SDKCoreManager.getInstance().getNtid();
                    } else if (param_key.equals("xn_cmtid")) {
                    } else if (param_key.equals("userid")) {
                        param_value = SDKCoreManager.getInstance().getUserId();
                    } else if (param_key.equals("custome")) {
                    }

                    paramsb.append(param_key);
                    // A non-empty custome value has snapcmtinfo split off and is URL-encoded,
                    // keeping its "=" and "&", before it is appended as newvalue.
                    if (param_key.equals("custome") && !param_value.isEmpty() ) {
                        String newvalue = param_value;
                        Log.i("吸底超媒体测试",newvalue);
                        //解析截图参数 snapcmtinfo
                        if (newvalue.contains("snapcmtinfo")) {


                            // Example: custome "k=v&snapcmtinfo={...}" gives super1 "k=v&" and
                            // super2 "{...}", so only "k=v&" stays in the URL and the JSON feeds
                            // the snapshot fields.
                            String super1 = newvalue.substring(0, newvalue.indexOf("snapcmtinfo"));
                            String super2 = newvalue.replace(super1, "");
                            super2 = super2.replace("snapcmtinfo=", "");
                            newvalue = super1;
                            try {
                                // Malformed JSON is only logged; the snapshot fields keep their
                                // null or 0 values and no snapshot page is fetched.
                                JSONObject json = new JSONObject(super2);
                                xn_snapcmtname = json.optString("xn_snapcmtname", "");
                                xn_snapcmtid =  json.optString("xn_snapcmtid", "");
                                xn_snapresultid = json.optString("xn_snapresultid", "");
                                xn_snapcmttype =  json.optInt("xn_snapcmttype", 0);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Encoding and then restoring "=" and "&" keeps nested pairs apart: "k=v&"
                        // becomes "k%3Dv%26", then "k=v&" again, appended as "custome=k=v&&".
                        newvalue = URLEncoder.encode(newvalue);
                        newvalue = newvalue.replace("%3D", "=");
                        newvalue = newvalue.replace("%26", "&");
                        paramsb.append("=").append(newvalue).append("&");

                    } else {
                        // Other values are fully URL-encoded, e.g. "a b" becomes "a+b".
                        paramsb.append("=").append(URLEncoder.encode(param_value)).append("&");
                    }

                }

                //超媒体数据
                Map<String,String> mapdata = util.hyperdata;
                // util.hyperdata entries are copied into one JSON object; when it is null or
                // empty, hmparams gets an empty value.
                JSONObject OhmParams = new JSONObject();
                if(mapdata != null) {
                    Iterator entries = mapdata.keySet().iterator();
                    String key;
                    while (entries.hasNext()) {
                        key = (String) entries.next();
                        OhmParams.put(key, mapdata.get(key));
                    }
                }


                // Every pair in paramsb ends with "&", so e.g. base "S" and paramsb "a=1&" give
                // "S/magicbox/index?a=1&hmparams=".
                String hyperurl = flashserver_hyperurl + "/magicbox/index?" + paramsb + "hmparams=" + (OhmParams.length() == 0 ? "" : OhmParams.toString());
                String snaphyperhtml=null;
                String hyperhtml = "";
                String hyperUrlSnap = null;

                // A missing position is 0, so the templateid and pagelevel suffix is added only
                // for 10 or 11.
                int position = body.optInt("position", 0);
                if (position == 10 || position == 11) {  //吸底消息
                    hyperurl = hyperurl + "&templateid=" + GlobalUtilFactory.getGlobalUtil().templateId + "&pagelevel=" + GlobalUtilFactory.getGlobalUtil().pageLevel;
                }
                //判断相同的url是否存在

                if(!(htmlmap == null || htmlmap.size()<=0)){
                    // Lookup uses the exact current hyperurl, suffix included; a hit fills
                    // hyperhtml and skips the request below.
                    Iterator entries = htmlmap.keySet().iterator();
                    String key;
                    while (entries.hasNext()) {
                        key = (String) entries.next();
                        if(key.equals(hyperurl)){
                            hyperhtml = htmlmap.get(key);
                        }
                    }
                }
                if(!(htmlmap == null || htmlmap.size()<=0)){
                    Iterator entries = htmlmap.keySet().iterator();
                    String key;
                    while (entries.hasNext()) {
                        key = (String) entries.next();
                        if(key.equals(hyperUrlSnap)){
                            snaphyperhtml = htmlmap.get(key);
                        }
                    }
                }

                // A snapshot URL is built only when a snapshot name was parsed; it extends
                // hyperurl with the snapshot type, template id and page level.
                if(!TextUtils.isEmpty(xn_snapcmtname)){
                    hyperUrlSnap = hyperurl + "&xn_snapcmttype=" + xn_snapcmttype
                            + "&templateid=" + GlobalUtilFactory.getGlobalUtil().templateId
                            + "&pagelevel=" + GlobalUtilFactory.getGlobalUtil().pageLevel;

                    // Overwrites the values of xn_cmtid, resultId and xn_cmtname with the snapshot
                    // ones; the name is URL-encoded first.
                    hyperUrlSnap = replaceReg(hyperUrlSnap,"xn_cmtid",xn_snapcmtid);
                    hyperUrlSnap = replaceReg(hyperUrlSnap,"resultId",xn_snapresultid);
                    hyperUrlSnap = replaceReg(hyperUrlSnap,"xn_cmtname",URLEncoder.encode(xn_snapcmtname));
                    hyperUrlSnap = replaceReg(hyperUrlSnap,"snapcmtinfo","");
                    // Both URLs lose the snapcmtinfo value, leaving a bare "snapcmtinfo=" wherever
                    // the key appears.
                    hyperurl = replaceReg(hyperurl,"snapcmtinfo","");

                    // The HTML is taken from the response map's "10" entry and cached under the
                    // snapshot URL.
                    Map<String, String> map = NHttpUitls.getInstance().doGet(hyperUrlSnap);
                    snaphyperhtml =map.get("10");
                    htmlmap.put(hyperUrlSnap, snaphyperhtml);

                }
                NLogger.t("超媒体").i("超媒体链接snap  url= " + hyperUrlSnap);

                // A null or empty cached value counts as a miss, so a failed fetch stored as null
                // is requested again next time.
                if(TextUtils.isEmpty(hyperhtml)) {
                    NLogger.t("超媒体").i("超媒体链接 发起请求");
                    Map<String, String> map = NHttpUitls.getInstance().doGet(hyperurl);
                    hyperhtml =map.get("10");
                    htmlmap.put(hyperurl, hyperhtml);
                }
                NLogger.t("超媒体").i("超媒体链接url= " + hyperurl);

                // Unlike the other branches, this payload carries no sys, usertype or sendstatus
                // keys.
                msg.put("hyperhtml", hyperhtml);
                msg.put("hyperurl", hyperurl);

                msg.put("position", position);
                // Snapshot keys appear only when snapshot HTML came back non-empty.
                if(!TextUtils.isEmpty(snaphyperhtml)) {
                    msg.put("snaphyperhtml", snaphyperhtml);
                    msg.put("hyperUrlSnap",hyperUrlSnap);
                }

                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }

                this.message = (msg.toString());

            } else if (msgtype == 17) {

                msg = new JSONObject();
                msg.put("message", body.optString("message", ""));

                msg.put("url", body.optString("url"));

                msg.put("filepath", util.filedir + localFileName(body.optString("message", "")));

                msg.put("size", body.optString("size"));
                msg.put("extension", body.opt("extension"));
                msg.put("sys", sys);
                msg.put("usertype", type);

                if (sys== 0) {
                    msg.put("sendstatus", 1);
                }

                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }

                this.message = (msg.toString());
            } else {

                msg = new JSONObject();
                msg.put("message", body.optString("message", ""));
                if (otheruser != null) {
                    msg.put("fromuser", otheruser);
                }
                msg.put("sys", sys);
                msg.put("usertype", type);

                if (sys == 0) {
                    msg.put("sendstatus", 1);
                }
                this.message = (msg.toString());
            }

            // Every message that reaches this point gets superMsgType 2, whatever its msgtype.
            this.superMsgType = 2;

            // converid 的最后一个 "_" 之前的部分为 templateId
            try {
                // Example: "abc_123" gives "abc" and "a_b_c" gives "a_b"; with no "_", lastIndexOf
                // is -1, substring throws and util.templateId is used.
                this.templateId = converid.substring(0, converid.lastIndexOf("_"));
                NLogger.t("接收消息core层").i("从converid截取的templateId=" + this.templateId);
            } catch (Exception e) {
                templateId = util.templateId;
            }

            NLogger.t("接收消息core层").json(message);

            return getMsg4DB();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * 取文件名的最后一段，使本地路径留在对应目录内
     */
    private static String localFileName(String name) {
        // Example: "x/../y/pic.png" gives "pic.png"; "..", "." or a name with no last segment
        // gives "", so the path is just the directory.
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            return "";
        }
        return fileName;
    }

    /**
     * 将原用户传参数据：test=${test}&的${test}，替换为最新的数值传到服务器
     */
    private String replaceReg(String url, String str, String result) {
        // Matches the key plus its value up to the next "&"; every occurrence is replaced, e.g.
        // "a=1&xn_cmtid=9&b=2" with "42" becomes "a=1&xn_cmtid=42&b=2", and a URL without the key
        // is returned unchanged.
        Pattern pattern = Pattern.compile("(" + str + "=[^&]*)");
        Matcher m = pattern.matcher(url);
        // result is a replaceAll replacement string, so a "$" or "\" in it is read as a group
        // reference or escape, not literally.
        url = m.replaceAll(str + "=" + result);
        return url;
    }
}
