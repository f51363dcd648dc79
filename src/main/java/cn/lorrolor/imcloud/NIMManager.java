/*
 * Connects the IM client to the SDK. It builds a connection config from server addresses, device
 * data and user data, then starts the client with itself as the callback and passes client events
 * on. Login status goes to each registered OnIMCallback, while arrived messages and send results
 * go straight to SDKCoreManager. publishMessage and disconnectXNIMCC call the same client instance
 * fetched when the manager was built. init must run before the client can report events, and it
 * does nothing unless a site id, both server addresses and a machine id are present.
 */
package cn.lorrolor.imcloud;

import android.text.TextUtils;

import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.manager.io.OnIMCallback;
import cn.lorrolor.network.imInf.NIMCallback;
import cn.lorrolor.network.imInf.NIMClient;
import cn.lorrolor.network.imInf.config.NIMClientConfig;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NIMManager implements NIMCallback {
    private static NIMManager imManager = null;
    /**
     * A set, so adding the same callback twice still delivers each status to it once.
     */
    private final Set<OnIMCallback> imCallbackSet = new HashSet<>();
    /**
     * Fetched once when the manager is created and used by every method.
     */
    private NIMClient nimClient = NIMClient.getInstance();

    private NIMManager() {
    }

    public static NIMManager getInstance() {
        if (imManager == null) {
            imManager = new NIMManager();
        }
        return imManager;
    }

    public void addIMCallback(OnIMCallback iChatCallback) {
        imCallbackSet.add(iChatCallback);
    }

    /**
     * Removes every listener, not just one.
     */
    public void removeIMCallback() {
        imCallbackSet.clear();
    }

    public void init() {
        initXNIMCC();
    }

    //初始化IM核心库
    private void initXNIMCC() {
        try {
            // Each nested check stops without notice when data is missing, leaving the client
            // uninitialised; any exception is caught and printed.
            if (!TextUtils.isEmpty(GlobalUtilFactory.siteId)) {
                Map<String, String> servers = SDKCoreManager.getInstance().getServer("IM连接");
                if (servers != null) {
                    String http_serverUrl = servers.get("im_http");
                    if (!TextUtils.isEmpty(http_serverUrl)) {
                        String mqtt_url = servers.get("im_server");
                        if (!TextUtils.isEmpty(mqtt_url)) {
                            NLogger.t("IM连接").i("IM连接地址im_http：%s；im_server: %s", http_serverUrl, mqtt_url);
                            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
                            if (globalUtil != null) {
                                if (!TextUtils.isEmpty(globalUtil.getMachineId())) {
                                    // The client id joins the prefix "AD_", the machine id, the
                                    // version string and the site id; for example, machine M and
                                    // site S give AD_MV_3_1_3S.
                                    String clientId = "AD_" + globalUtil.getMachineId() + "V_3_1_3" + GlobalUtilFactory.siteId;
                                    NIMClientConfig nimClientConfig = new NIMClientConfig();
                                    nimClientConfig.set_userId(SDKCoreManager.getInstance().getNtid());
                                    nimClientConfig.set_userName(SDKCoreManager.getInstance().getUserName());
                                    nimClientConfig.set_appkey(GlobalUtilFactory.siteId);
                                    nimClientConfig.set_token(SDKCoreManager.getInstance().getToken());
                                    nimClientConfig.set_portraitUri("");
                                    nimClientConfig.set_http_serverUrl(http_serverUrl);
                                    nimClientConfig.set_mqtt_brokerUrl(mqtt_url);
                                    nimClientConfig.set_mqtt_clientId(clientId);
                                    nimClientConfig.setConnectionType(0);
                                    nimClientConfig.setVersion("V_3_1_3");//设置版本号
                                    nimClientConfig._device.id = globalUtil.getMachineId();
                                    // Passes this manager as the callback, so the client calls
                                    // onLoginStatus, onMessageArrived and onMessageSendStatus
                                    // below.
                                    nimClient.init(nimClientConfig, this);
                                    NLogger.t("IM连接").i("IM连接地址im_http：%s；im_server: %s", http_serverUrl, mqtt_url);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //断开IM
    public void disconnectXNIMCC() {
        try {
            if (nimClient != null) {
                nimClient.disconnect();
                // Takes SDKCoreManager's instance out of the listener set, if it was registered,
                // so it gets no login status after the disconnect.
                imCallbackSet.remove(SDKCoreManager.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //IM连接回调
    @Override
    public void onLoginStatus(int i) {
        // Iterates a HashSet, so the order in which listeners are told is not defined.
        for (OnIMCallback chatCallback : imCallbackSet) {
            if (chatCallback != null) {
                chatCallback.onLoginStatus(i);
            }
        }
        NLogger.t("IM连接").i("im连接结果i=" + i);
    }

    //收到消息
    @Override
    public void onMessageArrived(NIMMessage nimMessage) {
        // Only the content string is passed on; no other field of the message is forwarded.
        String infoStr = nimMessage.getContentString();
        SDKCoreManager.getInstance().receiveMessage(infoStr);
    }

    /**
     * 消息发送状态回调
     *
     * @param messageId 消息id
     * @param isSuccess 是否发送成功
     */
    @Override
    public void onMessageSendStatus(String messageId, boolean isSuccess) {
        // Forwards the result directly, without going through the callback set.
        SDKCoreManager.getInstance().onSendMsgStatus(messageId, isSuccess);
    }

    //发送消息
    public void publishMessage(NIMMessage nimMessage) {
        try {
            // Exceptions from sending are caught and printed, so the caller sees no failure from
            // this method.
            nimClient.pulish(nimMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
