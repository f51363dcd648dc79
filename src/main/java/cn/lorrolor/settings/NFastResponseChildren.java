/*
 * Plain data for one quick reply: its text, title, ids, level, rank and creation time.
 */
package cn.lorrolor.settings;

/**
 * 一条快捷回复
 */
public class NFastResponseChildren {
    public String response;
    public int type;
    public long createrTime;
    public String groupId;
    public String itemId;
    public int level;
    public int rank;
    public String siteid;
    public String title;
}
