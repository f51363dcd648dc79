package cn.lorrolor.conversation.msgutil;

import java.io.Serializable;

/**
 * 留言页的一个输入项设置
 */
public class LeaveMsgSettingBody implements Serializable {
    /**
     * 输入项名称
     */
    public String title;
    /**
     * 是否必填 (isRequired)
     */
    public int required;
    /**
     * 是否显示
     */
    public int show;
    /**
     * 提示文字
     */
    public String value;
    /**
     * 校验失败时的提示
     */
    public String message;
}
