/*
 * Fetches a product's details by id from the trail server with a GET request and returns the raw
 * reply text. getGoodsInfo needs a token from SDKCoreManager and a non-empty id. The site id from
 * GlobalUtilFactory goes into the URL path, and the token is sent as the "action" parameter.
 */
package cn.lorrolor.goods;

import android.text.TextUtils;

import cn.lorrolor.http.NHttpUitls;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品信息管理类
 */
public class GoodsInfoManager {


    private static GoodsInfoManager manager = null;

    private GoodsInfoManager() {

    }

    public static GoodsInfoManager getInstance() {
        if (manager == null) {
            manager = new GoodsInfoManager();
        }
        return manager;
    }

    /**
     * 获取商品详情
     *
     * @return 商品详情数据，失败时为空字符串
     */
    public String getGoodsInfo(String neeid) {
        // Returns an empty string, not null, when an input is missing or the reply has no key
        // "10".
        String result = "";
        String token = SDKCoreManager.getInstance().getToken();
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(neeid)) {
            return result;
        }

        String servergoods = SDKCoreManager.getInstance().getServer("商品详情").get("trail_server");
        // For example, base B, site S and id 7 give B/enterprises/S/navigations/Product/7.
        String goods_url = servergoods + "/enterprises/"
                + GlobalUtilFactory.siteId + "/navigations/Product/" + neeid;
        Map<String, String> map = new HashMap<>();
        map.put("action", token);
        Map<String, String> doGet = NHttpUitls.getInstance().doGet(goods_url, map);
        NLogger.t("商品详情").i("获取商品详情url: %s ；结果：%s", goods_url, doGet.toString());

        // Only the entry under key "10" is returned; the other entries are logged and then
        // dropped.
        if (doGet.containsKey("10")) {
            result =   doGet.get("10");
        }
        return result;
    }
}
