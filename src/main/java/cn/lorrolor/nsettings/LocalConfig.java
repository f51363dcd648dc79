package cn.lorrolor.nsettings;

/**
 * 本地设置（设置页面保存，NSDKMsgUtils.saveLocalConfig 持久化）。
 */
public class LocalConfig {

    /** 是否显示客服名字 */
    public boolean isShowKFName;
}
