package cn.lorrolor.api.inf.outer;

/**
 * 自定义商品卡片界面回调
 * <p>
 * Set through LorrolorAPI4User.setCustomGoodsUICallback and kept by NSDKMsgUtils; no code in the
 * SDK calls a method on it, so none is declared.
 */
public interface CustomGoodsUICallback {
}
