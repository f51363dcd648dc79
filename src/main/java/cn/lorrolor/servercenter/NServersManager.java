/*
 * Resolves the map of service addresses for the current site id and caches it. It looks first at
 * an in-memory per-site snapshot, then at a JSON copy kept in SDK config, and finally sends an
 * HTTP request to the gateway. getServer picks the source using a one-hour age limit, while
 * getServersFromURL fetches, has ServerBean check and parse the body, stamps the fetch time and
 * saves the result. Every path fills and returns one shared mutable map, serverMap, so callers
 * hold a view that later refreshes overwrite in place.
 */
package cn.lorrolor.servercenter;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 获取服务器地址管理类
 */
public class NServersManager {


    /**
     * Created lazily by getInstance; destroyInstatnce clears it so the next getInstance starts
     * with empty maps and a zero fetch time.
     */
    private static NServersManager server = null;
    private int internalTime = 3000;//获取服务器地址失败后每次相隔时间基数
    private int count = -1;//递增计数，代表返回失败的次数

    /**
     * One hour in milliseconds, applied both to getServerTime and to the serverTime stamp saved
     * with the stored copy.
     */
    private int timeoutServer = 60 * 60 * 1000;//3600000

    /**
     * The same instance is returned by every getServer call and refilled in place by copyMap, so
     * entries from an earlier fetch stay until overwritten or cleared.
     */
    private Map<String, String> serverMap = new ConcurrentHashMap();
    /**
     * Copies of serverMap taken after each fetch, keyed by site id, and copied back into serverMap
     * while the hour has not passed.
     */
    private Map<String, Map<String, String>> siteid2ServerMap = new ConcurrentHashMap();
    /**
     * Set only after a successful fetch; starting at 0 makes the first getServer call take the
     * expired branch, and reads of the stored copy leave it unchanged.
     */
    private long getServerTime = 0;
    /**
     * Also marks a running retry loop, so the nested getServersFromURL calls that loop makes do
     * not start loops of their own.
     */
    private boolean gettingServers = false; // 正在获取服务器地址为true

    private NServersManager() {
    }

    public static NServersManager getInstance() {
        if (server == null)
            server = new NServersManager();
        return server;
    }

    public void destroyInstatnce() {
        if (server != null)
            server = null;
    }

    /**
     * Example: after a fetch at time T, a call at T+10 min copies the site's snapshot in; at T+61
     * min it reads the stored JSON and fetches again only if that JSON's serverTime is also over
     * an hour old.
     */
    public synchronized Map<String, String> getServer(String tag) {
        String siteid = null;

        siteid = GlobalUtilFactory.siteId;

        NLogger.t(tag).i("获取服务器地址" + siteid);

        if (siteid == null)
            return serverMap;

        // Cleared on each call so a fetch started here can run the retry loop even if an earlier
        // loop ended without success and left the flag set.
        gettingServers = false;
        long currentTime = System.currentTimeMillis();

        if ((currentTime - getServerTime) > timeoutServer) {//清除缓存并重新获取地址
            // 从本地读取地址，若存在，则读取，不存在，请求
            String serverFromSP = getServerFromSP(siteid);
            if (TextUtils.isEmpty(serverFromSP)) {//无数据
                getServersFromURL(tag);
                if (serverMap != null)
                    siteid2ServerMap.put(siteid, new ConcurrentHashMap<String, String>(serverMap));
                return serverMap;
            } else {
                try {
                    JSONObject jso = new JSONObject(serverFromSP);
                    long time = jso.optLong("serverTime");
                    if (System.currentTimeMillis() - time > timeoutServer) {
                        getServersFromURL(tag);
                        if (serverMap != null)
                            siteid2ServerMap.put(siteid, new ConcurrentHashMap<String, String>(serverMap));
                        return serverMap;
                    } else {
                        // Every stored key, including serverTime and serverTimeCorrect, is copied
                        // into serverMap as a string.
                        Iterator<String> it = jso.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            serverMap.put(key, jso.optString(key));
                        }
                        createTimeCorrect();
                        return serverMap;
                    }
                } catch (Exception e) {
                    // A stored string that is not valid JSON leaves serverMap as it was.
                    return serverMap;
                }

            }

        } else {//不用重新获取


            // copyMap clears serverMap when this site has no snapshot, which forces the fetch
            // below.
            copyMap(serverMap, siteid2ServerMap.get(siteid));

            if (serverMap == null || serverMap.size() == 0) {
                getServersFromURL(tag);
                siteid2ServerMap.put(siteid, new ConcurrentHashMap<String, String>(serverMap));
                return serverMap;
            } else {
                createTimeCorrect();
                return serverMap;
            }
        }
    }

    //创建时间校正
    private void createTimeCorrect() {
        // Fills the offset only when none is set, so a value just computed by ServerBean during a
        // parse is not replaced by the stored one.
        if (GlobalUtilFactory.getGlobalUtil().serverTime_correct == 0) {
            String stime = serverMap.get("serverTimeCorrect");
            if (!TextUtils.isEmpty(stime)) {
                GlobalUtilFactory.getGlobalUtil().serverTime_correct = Long.parseLong(serverMap.get("serverTimeCorrect"));
            }
        }
    }

    /**
     * 复制地址信息，传递前地址
     */
    private void copyMap(Map<String, String> map, Map<String, String> map2) {
        // Adds or overwrites entries but never removes keys missing from map2; only a null or
        // empty map2 clears map.
        if (map2 != null && map2.size() > 0) {
            for (String key : map2.keySet()) {
                map.put(key, map2.get(key));
            }
        } else {
            map.clear();

        }
    }

    //从平台获取服务器地址
    public Map<String, String> getServersFromURL(String tag) {
        // Returns null when the site id or server header is missing or the reply has no serverAddr
        // entries; otherwise returns serverMap, which is updated only when the body passes both
        // checks.
        String serverheader = null;
        String siteid = null;
        try {
            serverheader = GlobalUtilFactory.getGlobalUtil().serverHeader;
            siteid = GlobalUtilFactory.siteId;
            if (siteid == null) {

                return null;
            }
            if (serverheader == null) {

                return null;
            }

            String tempURL = getServersURL(serverheader, siteid);
            if (tempURL != null) {
                Map<String, String> temp_client = NHttpUitls.getInstance().doGet(tempURL);

                NLogger.t(tag).i("获取服务器地址url：%s;结果：%s", tempURL, temp_client.toString());
                String json = null;
                // The body is the entry under key "10" of the map doGet returns; an empty entry
                // takes the retry branch.
                if (!TextUtils.isEmpty(temp_client.get("10"))) {
                    json = temp_client.get("10");
                    // Such a body is only logged: serverMap and the fetch time stay unchanged and
                    // no retry starts.
                    if (json.length() < 81) {//json 小于这个值也不靠谱
                        NLogger.t(tag).i("获取服务器地址异常");
                    } else {
                        ServerBean serverBean = new ServerBean();
                        if (serverBean.isEmpty(json)) {
                            return null;
                        }
                        copyMap(serverMap, serverBean.parseServer(json));

                        // Stamping here and saving with a fresh serverTime makes both age checks
                        // in getServer accept this result for one hour.
                        getServerTime = System.currentTimeMillis();
                        saveServerToSP(serverMap, siteid);
                        // An outer retry loop sees this reset: its next getInternalTime returns 0,
                        // so it makes one more immediate request and stops.
                        count = -1;
                        gettingServers = false;
                    }
                } else {

                    if (!gettingServers) {
                        int time;
                        gettingServers = true;
                        count = 0;
                        // With count at 0, the delays are 3000, 6000, 9000, 12000 and 15000 ms,
                        // then 0. That is at most six nested requests after 45 s of sleeping on
                        // the calling thread.
                        do {
                            time = getInternalTime(internalTime);
                            NLogger.t(tag).i("获取服务器地址异常,%d", time);
                            SystemClock.sleep(time);
                            getServersFromURL("重新请求");
                        } while (time != 0);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the request or logging returns serverMap as it stands.
            return serverMap;
        }
        return serverMap;
    }

    //存放服务地址为缓存(根据siteid)
    private void saveServerToSP(Map<String, String> serverMap, String siteID) {

        // Null keys or values are skipped, and the save time is added as serverTime for
        // getServer's age check.
        try {
            JSONObject jso = new JSONObject();
            for (Map.Entry<String, String> entry : serverMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    jso.put(entry.getKey(), entry.getValue());
                }
            }
            jso.put("serverTime", System.currentTimeMillis());
            if (siteID != null) {
                SDKCoreManager.getInstance().saveConfig(siteID, jso.toString(), "saveServer");
            }
        } catch (Exception e) {
        }
    }

    //从缓存获取并返回
    private String getServerFromSP(String siteID) {
        // Read from the "saveServer" config under the site id; a missing value comes back as an
        // empty string.
        String saveSiteID = (String) SDKCoreManager.getInstance().getConfig(siteID, "", "saveServer");
        if (TextUtils.isEmpty(saveSiteID)) {
            saveSiteID = "";
        }
        return saveSiteID;
    }


    private int getInternalTime(int initTime) {
        // count runs 1 to 5 and wraps to 0 on the sixth call, so results are initTime up to
        // 5×initTime, then 0.
        count++;
        if (count > 5) {
            count = 0;
        }
        return count * initTime;
    }


    private String getServersURL(String serverheader, String siteID) {
        String serverURL;
        // clientType 1 selects the kf gateway path; any other type uses the visitant path with
        // fixed terminal and version query values.
        if (GlobalUtilFactory.getGlobalUtil().clientType == 1) {
            serverURL = serverheader + "/api/gate/kf/" + siteID;
        } else {
            String ntalkerparam = "terminal=android&version=V3.1.3";
            serverURL = serverheader + "/api/gate/visitant/" + siteID + "?" + ntalkerparam;
        }
        return serverURL;
    }

    /**
     * 删除siteid2serverMap对应缓存
     */
    public void removeSiteid2ServerMap(String siteid) {
        // Leaves serverMap and getServerTime as they are, so within the hour the next getServer
        // call clears serverMap and fetches again.
        SDKCoreManager.getInstance().saveConfig(siteid, "", "saveServer");
        siteid2ServerMap.remove(siteid);
    }


}
