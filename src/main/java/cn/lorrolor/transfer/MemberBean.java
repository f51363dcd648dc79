/*
 * Plain data for a group tree in which each node also lists its agent accounts as UserBean
 * entries.
 */
package cn.lorrolor.transfer;

import java.util.List;

/**
 * 分组及其成员
 */
public class MemberBean {
    public String groupId;
    public String groupName;
    public List<MemberBean> children;
    public List<UserBean> users;
}
