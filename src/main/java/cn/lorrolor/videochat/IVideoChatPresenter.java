/*
 * Declares the calls a video-chat implementation must offer: setup with a status listener, joining
 * and leaving a named channel, attaching local and remote video to given containers, camera and
 * mute controls, notifications, teardown, and queries for call time and whether a chat is running.
 */
package cn.lorrolor.videochat;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * 视频聊天实现需提供的接口；VideoChatProxy 通过反射加载实现类并转发调用
 */
public interface IVideoChatPresenter {

    void init(Context context, IChatVideoStatusChangeListener listener);

    void joinChannel(String channel);

    void setupLocalVideo(Activity activity, ViewGroup parent);

    void setupRemoteVideo(Context activity, ViewGroup parent);

    void switchCamera();

    void muteLocalAudioStream(boolean mute);

    void muteLocalVideoStream(boolean mute);

    /**
     * 离开频道
     */
    void levelChannel();

    /**
     * 已通话时长
     */
    int getChatVideoTime();

    void showNotify(String templateId, String showname, String msgcontent, int icon);

    void destroy();

    /**
     * 是否正在视频聊天
     */
    boolean isStarting();
}
