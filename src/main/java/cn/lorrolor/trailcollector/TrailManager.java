/*
 * Uploads the visitor's page trails and retries batches that failed. upLoadTrail is synchronized,
 * so only one upload runs at a time on the shared instance. It first copies the newest page's url,
 * title and level into GlobalUtil. It then resends every earlier failed batch, and last sends the
 * new one. A failed batch is kept in unSentTrails, one per TrailType. send builds the form from
 * the trail server entry, the ntid, the sid and the trails turned into JSON by fieldsOf, which
 * reads TrailCollector's public String fields by reflection. After destroyInstance, the next
 * getInstance starts with no pending batches.
 */
package cn.lorrolor.trailcollector;

import android.text.TextUtils;

import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.servercenter.NServersManager;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 轨迹上传: 访客的页面轨迹发往轨迹服务器; 发送失败时每种类型保留最新的一次, 下次上传时先补发.
 *
 * Protocol, against the server list's NSkyEyeServer httpServer ({trail} below, key trail_server):
 * <pre>
 *   POST {trail}/trail/{siteId}   form fields (application/x-www-form-urlencoded):
 *     ntid    the visitor's ntid
 *     sid     the host's trail id (GlobalUtil.getTrail_sid(), may be empty)
 *     type    the TrailType name ("none", "push")
 *     trails  JSON array, one object a trail: every public String field of TrailCollector that is set,
 *             by its field name, e.g. [{"title":"Home","pagelevel":"1","pageid":"Main"}]
 *   Reply: any non-empty body is success (it is not read).
 * </pre>
 */
public class TrailManager {
    private static TrailManager instance;
    /**
     * 发送失败的轨迹, 每种类型只留最新一次
     */
    private final Map<TrailType, TrailCollector[]> unSentTrails = new LinkedHashMap<>();

    private TrailManager() {
    }

    public static synchronized TrailManager getInstance() {
        if (instance == null) {
            instance = new TrailManager();
        }
        return instance;
    }

    public void destroyInstance() {
        // getInstance is a static synchronized method and so holds this same class lock, which
        // keeps it from racing with this reset.
        synchronized (TrailManager.class) {
            instance = null;
        }
    }

    /**
     * 上传轨迹 (阻塞, 在工作线程调用)
     */
    public synchronized void upLoadTrail(TrailType type, TrailCollector... trails) {
        if (trails == null || trails.length == 0) {
            return;
        }
        // The last trail passed is taken as the current page, even when the send below fails.
        rememberPage(trails[trails.length - 1]);
        // 先补发之前失败的轨迹; 同类型的新轨迹取代旧的
        unSentTrails.remove(type);
        // Iterating over a copy of the keys lets sent entries be removed inside the loop without a
        // ConcurrentModificationException; a batch that fails again stays for the next call.
        // Example: after a failed "push" batch, a new "push" call drops the old batch unsent and
        // sends only the new one.
        for (TrailType unSentType : unSentTrails.keySet().toArray(new TrailType[0])) {
            if (send(unSentType, unSentTrails.get(unSentType))) {
                unSentTrails.remove(unSentType);
            }
        }
        // A failed batch is stored whole. Because its type was removed above, it goes to the end
        // of the map's insertion order, behind the types still pending.
        if (!send(type, trails)) {
            unSentTrails.put(type, trails);
        }
    }

    /**
     * 最近的页面作为请求客服时的来源页 (startpage)
     */
    private void rememberPage(TrailCollector trail) {
        // fieldsOf leaves out null fields, and the checks below skip empty ones.
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        Map<String, String> fields = fieldsOf(trail);
        if (globalUtil == null) {
            return;
        }
        // Only non-empty values overwrite, so a page with no title keeps the previous page's
        // title.
        if (!TextUtils.isEmpty(fields.get("url"))) {
            globalUtil.startPageUrl = fields.get("url");
        }
        if (!TextUtils.isEmpty(fields.get("title"))) {
            globalUtil.startPageTitle = fields.get("title");
        }
        if (!TextUtils.isEmpty(fields.get("pagelevel"))) {
            globalUtil.pageLevel = fields.get("pagelevel");
        }
    }

    private boolean send(TrailType type, TrailCollector[] trails) {
        // A missing server list, a missing trail_server entry or a null GlobalUtil all count as
        // failure, so the caller keeps the batch.
        Map<String, String> servers = NServersManager.getInstance().getServer("轨迹");
        String trailServer = servers == null ? null : servers.get("trail_server");
        GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
        if (TextUtils.isEmpty(trailServer) || globalUtil == null) {
            NLogger.t("轨迹").e("轨迹服务器不可用, 保留轨迹 %s", type);
            return false;
        }
        JSONArray trailArray = new JSONArray();
        // Null entries are skipped, so a batch made only of nulls is posted as "[]".
        for (TrailCollector trail : trails) {
            if (trail != null) {
                trailArray.put(new JSONObject(fieldsOf(trail)));
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("ntid", XNAccountManager.getInstance().getNtid());
        // A null sid is sent as an empty string.
        params.put("sid", globalUtil.getTrail_sid() == null ? "" : globalUtil.getTrail_sid());
        params.put("type", type.name());
        params.put("trails", trailArray.toString());
        // The post counts as sent when the reply map's entry under this key is non-empty; the
        // reply content itself is never read.
        String body = NHttpUitls.getInstance().doPost(trailServer + "/trail/" + GlobalUtilFactory.siteId, params).get("10");
        boolean sent = !TextUtils.isEmpty(body);
        NLogger.t("轨迹").i("上传轨迹 %s: %s, 结果: %s", type, trailArray, sent);
        return sent;
    }

    /**
     * 轨迹的字段: TrailCollector 的每个已赋值的 public String 字段 (插件按名字赋值)
     */
    private static Map<String, String> fieldsOf(TrailCollector trail) {
        Map<String, String> fields = new LinkedHashMap<>();
        // getFields returns only public fields, inherited ones included. Static fields and
        // non-String fields are skipped, and null values are left out of the map.
        for (Field field : trail.getClass().getFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                try {
                    String value = (String) field.get(trail);
                    if (value != null) {
                        fields.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    // An inaccessible field is skipped after its stack trace is printed, and the
                    // remaining fields are still collected.
                    e.printStackTrace();
                }
            }
        }
        return fields;
    }
}
