/*
 * Callback interface handed to a video chat presenter's init, reporting remote user, video and
 * error events.
 */
package cn.lorrolor.videochat;

/**
 * 状态变更监听
 */
public interface IChatVideoStatusChangeListener {

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserOffline(int uid, int reason);

    void netError();

    void onUserMuteVideo(int uid, boolean muted);
}
