package cn.lorrolor.manager.bean;

/**
 * 打开聊天窗口的参数
 */
public class ChatParamsBody {
    /**
     * 商品ID
     */
    public String goodsId;
    /**
     * 接待组ID
     */
    public String settingId;
}
