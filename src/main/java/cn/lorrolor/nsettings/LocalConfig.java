package cn.lorrolor.nsettings;

/**
 * 本地设置
 */
public class LocalConfig {
    /**
     * 是否显示客服名称
     */
    public boolean isShowKFName;
}
