package cn.lorrolor.api.inf.outer;

/**
 * 聊天窗口返回按钮监听
 * <p>
 * Set through LorrolorAPI4User.setOnBackBtnListener and kept by NSDKMsgUtils; no code in the SDK
 * calls a method on it, so none is declared.
 */
public interface OnBackBtnClickListener {
}
