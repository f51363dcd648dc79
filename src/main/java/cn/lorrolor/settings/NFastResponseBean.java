/*
 * Plain data for a group of quick replies: the group's id, name and metadata, plus its list of
 * NFastResponseChildren entries.
 */
package cn.lorrolor.settings;

import java.util.List;

/**
 * 快捷回复分组
 */
public class NFastResponseBean {
    public List<NFastResponseChildren> fastResponses;
    public String groupId;
    public String groupName;
    public long createrTime;
    public int level;
    public String remark;
    public String templateid;
    public String updater;
    public long updateTime;
    public String userid;
}
