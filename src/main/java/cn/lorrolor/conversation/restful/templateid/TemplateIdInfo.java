package cn.lorrolor.conversation.restful.templateid;

/**
 * 接待组信息类
 *
 */
public class TemplateIdInfo {
    /**接待组id*/
    public String templateid;
    /**接待组名称*/
    public String templatename;
    /**接待组状态：0表示离线 1表示在线*/
    public int templatestatus;
    /**保存的模版id的最新一条未读消息*/
    public String templateidmsgcontent;
    /**接待组的未读数量*/
    public int templateidUnreadNum;
}
