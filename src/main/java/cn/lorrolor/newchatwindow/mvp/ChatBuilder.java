/*
 * Carries the goods id and template id given when the chat opens. Each setter returns this for
 * chaining, and both values stay null until set. ChatPresenter.setBuilder reads them.
 */
package cn.lorrolor.newchatwindow.mvp;

/**
 * 打开聊天窗口时的参数：商品 id、接待组（模板）id
 */
public class ChatBuilder {

    private String goodsID;
    private String templateID;

    public ChatBuilder() {
    }

    public ChatBuilder setGoodsID(String goodsID) {
        this.goodsID = goodsID;
        return this;
    }

    public ChatBuilder setTemplateID(String templateID) {
        this.templateID = templateID;
        return this;
    }

    public String getGoodsID() {
        return goodsID;
    }

    public String getTemplateID() {
        return templateID;
    }
}
