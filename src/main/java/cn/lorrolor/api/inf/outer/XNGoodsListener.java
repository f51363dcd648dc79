package cn.lorrolor.api.inf.outer;

/**
 * 自定义商品列表监听
 * <p>
 * Set through LorrolorAPI4User.setXNGoodsListenerCallback and kept by NSDKMsgUtils; no code in the
 * SDK calls a method on it, so none is declared.
 */
public interface XNGoodsListener {
}
