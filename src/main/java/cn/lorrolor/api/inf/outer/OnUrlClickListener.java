/*
 * Receives the URL of a tapped link in place of the default opening behaviour.
 */
package cn.lorrolor.api.inf.outer;

/**
 * 消息中链接点击监听，设置后替代默认的打开方式
 */
public interface OnUrlClickListener {
    void onUrlMsgClick(String url);
}
