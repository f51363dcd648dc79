/*
 * Singleton that forwards every IVideoChatPresenter call to an implementation found by class name
 * through reflection, so this module runs even when that class is absent. getInstance creates the
 * proxy and triggers kernal(), which loads the implementation and caches it in the shared sKernel.
 * Each method checks sKernel for null first, so if loading failed every call silently does
 * nothing, and getChatVideoTime and isStarting return 0 or false.
 */
package cn.lorrolor.videochat;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * 视频聊天对接层，通过反射加载具体实现
 */

public class VideoChatProxy implements IVideoChatPresenter {
    /**
     * Cached implementation shared by all calls; it stays null when the reflective lookup fails.
     */
    private static IVideoChatPresenter sKernel;

    private VideoChatProxy() {
    }

    private static volatile VideoChatProxy instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock stops two threads from creating separate proxies.
     */
    public static VideoChatProxy getInstance() {
        if (instance == null) {
            synchronized (VideoChatProxy.class) {
                if (instance == null) {
                    instance = new VideoChatProxy();
                    // The load runs only when the proxy is first created, so a failure here is not
                    // retried by later getInstance calls, though calling kernal() directly does
                    // retry.
                    kernal();
                }
            }
        }
        return instance;
    }

    public static synchronized IVideoChatPresenter kernal() {
        if (sKernel == null) {
            try {
                // The named class must have a public static no-argument getInstance returning an
                // IVideoChatPresenter; a missing class, a missing method or the wrong type all end
                // in the catch.
                Class<?> clazz = Class.forName("cn.lorrolor.ntalkerchatagora.NtChatAgora");
                Method method = clazz.getMethod("getInstance");
                sKernel = (IVideoChatPresenter) method.invoke(null);
            } catch (Exception e) {
                // Nothing is cached on failure, so the next kernal() call tries the lookup again.
                return null;
            }
        }
        return sKernel;
    }

    @Override
    public void init(Context context, IChatVideoStatusChangeListener listener) {
        if (sKernel != null)
            sKernel.init(context, listener);
    }


    @Override
    public void joinChannel(String channel) {
        if (sKernel != null)
            sKernel.joinChannel(channel);
    }

    @Override
    public void setupLocalVideo(Activity activity, ViewGroup parent) {
        if (sKernel != null)
            sKernel.setupLocalVideo(activity, parent);
    }


    @Override
    public void setupRemoteVideo(Context activity, ViewGroup parent) {
        if (sKernel != null)
            sKernel.setupRemoteVideo(activity, parent);
    }

    @Override
    public void switchCamera() {
        if (sKernel != null)
            sKernel.switchCamera();
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        if (sKernel != null)
            sKernel.muteLocalAudioStream(mute);
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        if (sKernel != null)
            sKernel.muteLocalVideoStream(mute);
    }

    @Override
    public void levelChannel() {
        if (sKernel != null)
            sKernel.levelChannel();
    }

    @Override
    public int getChatVideoTime() {
        if (sKernel != null)
            return sKernel.getChatVideoTime();
        // 0 when no implementation is loaded.
        return 0;
    }

    @Override
    public void showNotify(String templateId, String showname, String msgcontent, int icon) {
        if (sKernel != null)
            sKernel.showNotify(templateId, showname, msgcontent, icon);
    }

    @Override
    public void destroy() {
        if (sKernel != null)
            sKernel.destroy();
    }

    @Override
    public boolean isStarting() {
        // Short-circuits to false before touching the delegate when nothing is loaded.
        return sKernel != null && sKernel.isStarting();
    }
}
