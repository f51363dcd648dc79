/*
 * Plain data for one agent account: display name, level, ids and status.
 */
package cn.lorrolor.transfer;

/**
 * 客服帐号
 */
public class UserBean {
    public String showname;
    public int level;
    public String userid;
    public String username;
    public int status;
}
