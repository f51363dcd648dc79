/*
 * Turns the gateway's JSON reply into a flat map from fixed local names to service addresses. It
 * chooses the field mapping by the global client type, 2 or 1, and records the server clock offset
 * in the shared global settings. getServersFromURL runs isEmpty as a precheck before calling
 * parseServer. The nested classes declare fields matching the reply's sections, but parsing writes
 * strings straight into the map.
 */
package cn.lorrolor.servercenter;

import android.text.TextUtils;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerBean {


    /**
     * 解析后服务器地址
     */
    public Map<String, String> parseServer(String jarr) {
        // Built fresh on each call and returned even after an exception, so a reply that fails
        // partway yields only the entries put before the failure.
        Map<String, String> serverMap = new HashMap<>();
        try {
            // Null comes back only for empty input or missing global settings; any client type
            // other than 1 or 2 gives an empty map.
            if (TextUtils.isEmpty(jarr))
                return null;
            JSONObject jso = new JSONObject(jarr);

            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil == null) {
                return null;
            }
            // Client type 2 reads productInfo, serverAddr, serverTime and commonConfig.
            if (globalUtil.clientType == 2) {
                // productInfo and commonConfig are optional and copied only when present;
                // optString stores an empty string for names they lack.
                if (jso.has("productInfo")) {
                    JSONObject jso2 = jso.getJSONObject("productInfo");
                    serverMap.put("npanther", jso2.optString("NPanther"));
                    serverMap.put("npigeon", jso2.optString("NPigeon"));
                    serverMap.put("nskyEye", jso2.optString("NSkyEye"));
                    serverMap.put("ndolphin", jso2.optString("NDolphin"));
                }
                if (jso.has("serverAddr")) {
                    JSONObject jso3 = jso.getJSONObject("serverAddr");
                    // NDolphinServer comes from optJSONObject but is used directly, so if it is
                    // absent the next call throws and parsing stops with the entries gathered so
                    // far.
                    JSONObject nDolphinServer = jso3.optJSONObject("NDolphinServer");
                    String waiterServer = nDolphinServer.optString("httpServer", "");
                    serverMap.put("waiterServer", waiterServer);

                    // The magic and status sections are optional; the status address is stored
                    // under pushServer.
                    if (jso3.has("NMagicServer")) {
                        JSONObject nMagic = jso3.optJSONObject("NMagicServer");
                        String magicServer = nMagic.optString("httpServer", "");
                        serverMap.put("magicServer", magicServer);
                    }
                    if (jso3.has("NImstatusServer")) {
                        JSONObject nImstatusServer = jso3.optJSONObject("NImstatusServer");
                        String mstatusServer = nImstatusServer.optString("httpServer", "");
                        serverMap.put("pushServer", mstatusServer);
                    }

                    // From here on getJSONObject is used, so each of these sections is required. A
                    // missing one throws JSONException, the outer catch handles it, and the map
                    // keeps only the earlier entries.
                    JSONObject jso31 = jso3.getJSONObject("NTAccountCenter-Visitant");
                    String httpServer_acount = jso31.optString("httpServer");
                    serverMap.put("httpServer_acount", httpServer_acount);

                    JSONObject jso32 = jso3.getJSONObject("NPigeonServer");
                    String socketServer = jso32.optString("socketServer");
                    if (socketServer.contains("tcp")) {
                        String httpServer = socketServer.substring(socketServer.indexOf("tcp"));
                        if (httpServer.contains(";")) {
                            httpServer = httpServer.substring(0, httpServer.indexOf(";"));
                        }
                        serverMap.put("im_server", httpServer);
                    }
                    String im_http = jso32.optString("httpServer");
                    serverMap.put("im_http", im_http);

                    JSONObject jso33;
                    // The setting section may come under either name; NTSettingServer is tried
                    // only when NSettingServer is missing, and then that lookup must succeed.
                    try {
                        jso33 = jso3.getJSONObject("NSettingServer");
                    } catch (JSONException e) {
                        jso33 = jso3.getJSONObject("NTSettingServer");
                    }
                    String setting_server = jso33.optString("httpServer");
                    serverMap.put("setting_server", setting_server);
                    JSONObject jso35 = jso3.getJSONObject("NSkyEyeServer");
                    String trail_server = jso35.optString("httpServer");
                    serverMap.put("trail_server", trail_server);
                    JSONObject jso34 = jso3.getJSONObject("NFileServer");
                    String file_server = jso34.optString("httpServer");
                    serverMap.put("file_server", file_server);

                    // ai_server is written only when NEagleServer exists.
                    if (jso3.has("NEagleServer")) {
                        JSONObject jso36 = jso3.getJSONObject("NEagleServer");
                        serverMap.put("ai_server", jso36.optString("httpServer"));
                    }

                }

                // The offset is server time minus local time at parse: a serverTime of 1000500
                // against a local clock of 1000000 gives 500. It is stored as a string under
                // serverTimeCorrect so NServersManager.createTimeCorrect can restore it from the
                // saved copy. A missing or zero serverTime leaves the offset untouched.
                long server = jso.optLong("serverTime", 0);
                if (server != 0) {//时间矫正
                    globalUtil.serverTime_correct = server - System.currentTimeMillis();
                    serverMap.put("serverTimeCorrect", globalUtil.serverTime_correct + "");
                    NLogger.t("时间矫正").i("获取服务器地址之后的时间矫正time=" + globalUtil.serverTime_correct);
                }

                // MessageNotificationMode keeps its JSON name as the map key, while the two trail
                // flags are renamed.
                if (jso.has("commonConfig")) {
                    JSONObject jso4 = jso.getJSONObject("commonConfig");
                    serverMap.put("trailEnabled", jso4.optString("TrailEnabled"));
                    serverMap.put("trailEventLevel", jso4.optString("TrailEventLevel"));
                    serverMap.put("MessageNotificationMode", jso4.optString("MessageNotificationMode"));
                }
            } else if (globalUtil.clientType == 1) {
                //nclient
                JSONObject serverAddr = jso.optJSONObject("serverAddr");


                // Client type 1 reads every section with optJSONObject and then uses it directly,
                // so each section here is expected; one missing ends parsing with the entries
                // gathered so far. Key names partly differ from type 2, for example the account
                // address comes from NAccountServer.
                JSONObject nPantherServer = serverAddr.optJSONObject("NPantherServer");
                String kpiServer = nPantherServer.optString("httpServer", "");
                serverMap.put("kpiServer", kpiServer);

                JSONObject nClientInitServer = serverAddr.optJSONObject("NClientInitServer");
                String nClientServer = nClientInitServer.optString("httpServer", "");
                serverMap.put("clientServer", nClientServer);

                JSONObject nDolphinServer = serverAddr.optJSONObject("NDolphinServer");
                String waiterServer = nDolphinServer.optString("httpServer", "");
                serverMap.put("waiterServer", waiterServer);


                JSONObject nAccountServer = serverAddr.optJSONObject("NAccountServer");
                String httpServer_acount = nAccountServer.optString("httpServer", "");
                serverMap.put("httpServer_acount", httpServer_acount);


                JSONObject nPigeonServer = serverAddr.optJSONObject("NPigeonServer");
                String im_http = nPigeonServer.optString("httpServer", "");
                serverMap.put("im_http", im_http);
                String socketServer = nPigeonServer.optString("socketServer", "");
                // The same "tcp" to ";" trimming as in the type 2 path.
                if (socketServer.contains("tcp")) {
                    String httpServer = socketServer.substring(socketServer.indexOf("tcp"));
                    if (httpServer.contains(";"))
                        httpServer = httpServer.substring(0, httpServer.indexOf(";"));
                    serverMap.put("im_server", httpServer);
                }

                JSONObject nRegionServer = serverAddr.optJSONObject("NRegionServer");
                String box_http = nRegionServer.optString("httpServer", "");
                serverMap.put("box_http", box_http);


                JSONObject nApiGatewayServer = serverAddr.optJSONObject("NApiGatewayServer");
                String apiGateWayServer = nApiGatewayServer.optString("httpServer", "");
                serverMap.put("apiGateWayServer", apiGateWayServer);

                JSONObject nStorageProvider = serverAddr.optJSONObject("NStorageProvider");
                String storage_server = nStorageProvider.optString("httpServer", "");
                serverMap.put("storage_server", storage_server);


                JSONObject kFServer = serverAddr.optJSONObject("KFServer");
                String kf_server = kFServer.optString("httpServer", "");
                serverMap.put("kf_server", kf_server);


                JSONObject nSettingServer = serverAddr.optJSONObject("NSettingServer");
                String setting_server = nSettingServer.optString("httpServer", "");
                serverMap.put("setting_server", setting_server);

                JSONObject nFileServer = serverAddr.optJSONObject("NFileServer");
                String file_server = nFileServer.optString("httpServer", "");
                serverMap.put("file_server", file_server);


                JSONObject nImstatusServer = serverAddr.optJSONObject("NImstatusServer");
                String mstatusServer = nImstatusServer.optString("httpServer", "");
                serverMap.put("pushServer", mstatusServer);

                JSONObject nSkyEyeServer = serverAddr.optJSONObject("NSkyEyeServer");
                String trail_server = nSkyEyeServer.optString("httpServer", "");
                serverMap.put("trail_server", trail_server);

                // Same offset rule as type 2; this path copies no productInfo or commonConfig.
                long server = jso.optLong("serverTime", 0);

                if (server != 0) {//时间矫正
                    globalUtil.serverTime_correct = server - System.currentTimeMillis();
                    serverMap.put("serverTimeCorrect", globalUtil.serverTime_correct + "");
                    NLogger.t("时间矫正").i("app获取服务器地址之后的时间矫正time=" + globalUtil.serverTime_correct);
                }
            }

        } catch (Exception e) {
            // Logs and falls through to return whatever the map holds at this point.
            NLogger.e("server地址解析异常");
            e.printStackTrace();

        }
        return serverMap;
    }

    /**
     * 服务器地址返回集合
     */
    public class ProductInfo {
        /**
         * Field names match the four productInfo entries that parseServer copies into its map.
         */
        String npanther;
        String npigeon;
        String nskyEye;
        String ndolphin;

    }

    /**
     * Each field type is one of the per-section holders declared below, each holding an http
     * address and a socket address.
     */
    public class ServerAddress {
        NPantherServer kpiServer;
        NPigeonServer imServer;
        NAccountServer acountServer;
        NSkyEyeServer trailServer;
        NFileServer fileServer;
        NSettingServer settingServer;

    }

    public class NPantherServer {
        String httpServer;
        String socketServer;
    }

    public class NSettingServer {
        String httpServer;
        String socketServer;
    }

    public class NFileServer {
        String httpServer;
        String socketServer;
    }

    public class NPigeonServer {
        String httpServer;
        String socketServer;

    }

    public class NAccountServer {
        String httpServer;
        String socketServer;

    }

    public class NSkyEyeServer {
        String httpServer;
        String socketServer;
    }

    /**
     * Mirrors the commonConfig section; parseServer copies three of these names into its map.
     */
    public class CommonConfig {
        String TrailEnabled;               //访客轨迹功能开关
        String TrailEventLevel;            //访客轨迹等级
        String MessageNotificationMode;
        String WindowOpenMode;
    }


    /**
     * Returns false only when data parses as JSON and has a serverAddr object with at least one
     * entry. Empty input, invalid JSON or a missing serverAddr all give true, and
     * getServersFromURL then returns null without touching serverMap.
     */
    public boolean isEmpty(String data) {
        boolean isEmpty = true;
        if (TextUtils.isEmpty(data)) {
            return isEmpty;
        }
        try {
            JSONObject jso = new JSONObject(data);
            JSONObject jso3 = jso.getJSONObject("serverAddr");
            if (jso3.length() > 0) {
                isEmpty = false;
            }
        } catch (JSONException e) {
            // The error is printed and the default of true is kept.
            e.printStackTrace();
        }
        return isEmpty;
    }
}
