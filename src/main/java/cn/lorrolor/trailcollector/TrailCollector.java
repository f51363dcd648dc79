package cn.lorrolor.trailcollector;

/**
 * 轨迹数据
 * <p>
 * Every field is a public String: the Cordova plug-in's trail action sets them by name from the
 * page's JSON keys.
 */
public class TrailCollector {
    /**
     * 页面标题
     */
    public String title;
    /**
     * 页面级别
     */
    public String pagelevel;
    /**
     * 页面标识
     */
    public String pageid;
    /**
     * 页面地址（TrailManager 记作请求客服时的来源页）
     */
    public String url;

    @Override
    public String toString() {
        // Uploads do not use this text; TrailManager reads the fields by reflection and drops null
        // ones, which print here as "null".
        return "TrailCollector{title=" + title + ", pagelevel=" + pagelevel + ", pageid=" + pageid + ", url=" + url + "}";
    }
}
