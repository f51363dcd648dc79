package cn.lorrolor.push;

/**
 * 第三方推送类型，toString() 即上报的类型名
 */
public enum PushType {
    /**
     * Renaming this constant changes the reported type name, since toString() returns "jpush".
     */
    jpush
}
