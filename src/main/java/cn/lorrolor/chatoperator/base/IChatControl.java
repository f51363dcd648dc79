/*
 * Lets the chat window drive its input panel. The panel is set up with init, which takes the
 * activity and the chat area above the panel. The window can then hide the panel, refresh its
 * evaluate function and robot state, set or read the edit text, and finally destroy it.
 */
package cn.lorrolor.chatoperator.base;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * 聊天窗口对输入面板的控制
 */
public interface IChatControl {

    /**
     * @param activity     所在的窗口
     * @param aboveElement 面板上方的隔层（聊天区域）
     */
    void init(@NonNull FragmentActivity activity, View aboveElement);

    void updateConfig();

    boolean hasFinishedInit();

    boolean isHide();

    boolean hide();

    void refreshEvaluateFunction(boolean ishasevaluate);

    void setTextToEdit(String msg);

    String getTextFromEdit();

    void destroy();

    void onOutClick();

    void refreshRobotStatus();

    void setNavigationbar(String url, String hyperhtml);

    String getEditContent();
}
