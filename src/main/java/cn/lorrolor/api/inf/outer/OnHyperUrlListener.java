/*
 * Receives the URL that a hypermedia message asks the app to open.
 */
package cn.lorrolor.api.inf.outer;

/**
 * 超媒体链接监听
 */
public interface OnHyperUrlListener {
    void OnOpenHyperUrl(String url);
}
