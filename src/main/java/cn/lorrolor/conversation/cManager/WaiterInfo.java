/*
 * Holds the details of one agent shown in a conversation: id, display name, portrait URL, chat
 * status and signature. The fields sit behind plain getters and setters. The class is
 * Serializable, so an instance can be written out with Java serialization.
 */
package cn.lorrolor.conversation.cManager;

import java.io.Serializable;

/**
 * 会话中在线的客服
 */
public class WaiterInfo implements Serializable {
    private String userId;
    private String showName;
    /**
     * 头像URL
     */
    private String portrait;
    /**
     * Kept as a raw int; this class gives its values no meaning.
     */
    private int chatStatus;
    private String signature;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public int getChatStatus() {
        return chatStatus;
    }

    public void setChatStatus(int chatStatus) {
        this.chatStatus = chatStatus;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
