/*
 * Plain data for one node of a conversation-summary tree. It points to its parent through
 * parentid, keeps its children as unparsed JSON array text, and holds its times as longs.
 */
package cn.lorrolor.settings;

/**
 * 会话小结节点
 */
public class NConversationSummary {
    /**
     * 子节点，JSON数组文本
     */
    public String children;
    public String content;
    public long createdTime;
    public String creater;
    public boolean isCommon;
    public String parentid;
    public int rank;
    public String siteid;
    public long startTime;
    public long stopTime;
    public String summaryid;
    public int type;
    public long updatedTime;
    public String updater;
}
