package cn.lorrolor.push;

/**
 * 通知栏图标回调
 * <p>
 * Only the parameter type of IPushManager.setNotifyIcon; no code in the SDK calls a method on it,
 * so none is declared.
 */
public interface NotifyIconCallBack {
}
