/*
 * Holds the state of one conversation: its id, the time of its last message, whether it has been
 * rated, and two rating switches. The fields sit behind plain getters and setters that do no
 * checks. The class is Serializable, so an instance can be written out with Java serialization.
 */
package cn.lorrolor.conversation.cManager;

import java.io.Serializable;

/**
 * 单个会话的状态
 */
public class ConversationInfo implements Serializable {
    /**
     * The conversation id; it stays null until setConverid is called.
     */
    private String converid;
    /**
     * 最后一条消息的时间，0 表示还没有消息
     */
    private long lastMsgTime;
    /**
     * 0 未评价，1 已评价
     */
    private int evaluated;
    /**
     * 访客可主动评价
     */
    private boolean initiative_evaluate;
    /**
     * 强制评价
     */
    private boolean enforcement_evaluate;

    public String getConverid() {
        return converid;
    }

    public void setConverid(String converid) {
        this.converid = converid;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public int getEvaluated() {
        return evaluated;
    }

    /**
     * Stores whatever int it is given; nothing here limits the value to the two documented states.
     */
    public void setEvaluated(int evaluated) {
        this.evaluated = evaluated;
    }

    public boolean isInitiative_evaluate() {
        return initiative_evaluate;
    }

    public void setInitiative_evaluate(boolean initiative_evaluate) {
        this.initiative_evaluate = initiative_evaluate;
    }

    public boolean isEnforcement_evaluate() {
        return enforcement_evaluate;
    }

    public void setEnforcement_evaluate(boolean enforcement_evaluate) {
        this.enforcement_evaluate = enforcement_evaluate;
    }
}
