package cn.lorrolor.push;

import android.content.Context;
import android.os.Bundle;

import cn.lorrolor.manager.io.OnIMCallback;

/**
 * Contract for the push module. PushManagerFactory loads the implementation by reflection, so this
 * module depends only on this interface. Through OnIMCallback, an implementation also receives IM
 * callbacks alongside its push, reporting and notification duties.
 */
public interface IPushManager extends OnIMCallback {


    void initPush(Context context);

    /**
     * @function 恢复第三方推送
     */
    void resumePush(Context context);

    /**
     * @function 解绑并停止第三方推送
     */
    void stopPush(Context context);

    /**
     * 获取设备token
     */
    String getDeviceToken(Context context);

    /**
     * 是否需要拉取离线消息
     */
    boolean needPullHistroyMsg();

    /**
     * 接收推送消息
     */
    void onReceivePushMessage(Bundle bundle);

    /**
     * 查询APPSECRET
     */
    void queryAppSecret(String accountId);

    /**
     * 设置是否在后台
     *
     * @param fakeBackground true后台，false前台
     */
    void setFakeBackground(boolean fakeBackground);

    /**
     * 是否在后台
     */
    boolean isFakeBackground();

    /**
     * 上报设备信息
     *
     * @param dataSourceId 上报类型
     * @param deviceToken  设备ID
     * @param conntent     额外信息
     */
    void reportDeviceStatus(int dataSourceId, String deviceToken, String conntent);

    /**
     * 上报设备信息
     */
    void reportDeviceStatus(int dataSourceId, long timestap);

    /**
     * 将注册信息上报服务器
     *
     * @param secretKey  appSecretKey
     * @param deviceType 当前推送类型
     * @param regid      注册ID
     */
    void reportPushInfo(String secretKey, PushType deviceType, String regid);

    /**
     * 取消推送时，调用接口调用后台，更新状态
     */
    void removeDeviceStatus(String dataSourceId, String deviceToken);

    /**
     * 显示通知
     */
    void showNotify(String title, String content, String params, int count);

    void clearReportDeviceStatus();

    /**
     * 设置通知栏图标
     */
    void setNotifyIcon(NotifyIconCallBack callBack);
}
