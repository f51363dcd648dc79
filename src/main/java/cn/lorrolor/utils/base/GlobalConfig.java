package cn.lorrolor.utils.base;

/**
 * SDK初始化参数：站点id、服务器地址(gate server 前缀)、客户端类型。
 * Built by XNSDKUICore.initSDK and handed to GlobalUtilFactory.init.
 */
public class GlobalConfig {

    /**
     * Required: GlobalUtilFactory.init rejects a config whose site id is null or empty.
     */
    public String siteId;

    /**
     * Base URL of the gate server (NServersManager appends /api/gate/...). No built-in address:
     * the host supplies it through initSDK(ctx, siteId, serverAddress) or assets/xnsdkconfig.xml;
     * while it stays null no server lookup is made.
     */
    public String serverHeader;

    /** 1 = waiter app (init4app), 2 = visitor SDK (initSDK). */
    public int clientType = 2;
}
