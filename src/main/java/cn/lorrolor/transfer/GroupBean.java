/*
 * Plain data for an agent group. Its children list nests subgroups of the same type, forming a
 * tree.
 */
package cn.lorrolor.transfer;

import java.util.List;

/**
 * 客服分组
 */
public class GroupBean {
    public long createdAt;
    public String groupName;
    public String groupId;
    public List<GroupBean> children;
    public int status;
}
