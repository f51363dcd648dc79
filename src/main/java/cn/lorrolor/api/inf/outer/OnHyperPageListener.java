package cn.lorrolor.api.inf.outer;

/**
 * 超媒体打开其他页面监听
 */
public interface OnHyperPageListener {
    /**
     * @param json {"method":…,"params":{"src":…}} as sent by the hypermedia page
     */
    void OnOpenHyperPage(String json);
}
