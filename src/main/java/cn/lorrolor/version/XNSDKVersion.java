package cn.lorrolor.version;

/**
 * Holds the SDK version string in two forms: dotted for display and underscored for client IDs, so
 * the two must change together.
 */
public class XNSDKVersion {
    /**
     * SDK 版本号
     */
    public static final String XNSDK_VERSION = "V3.1.3";
    /**
     * SDK 版本日期
     */
    public static final String XNSDK_DETE = "2018.11.29";

    /**
     * SDK 版本号（客户端 ID 格式）
     */
    public static final String XNSDK_VERSION_CLIENTID = "V_3_1_3";

}
