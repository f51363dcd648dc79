package cn.lorrolor.api.inf.outer;

import android.view.View;

/**
 * 聊天窗口标题栏自定义按钮
 */
public interface OnCustomButtonListener {
    /**
     * true hides the window's exit button.
     */
    boolean isHideExitButton();

    /**
     * Drawable resource id of the button image; 0 keeps the default image.
     */
    int setButtonSrc();

    /**
     * Click handler put on the button.
     */
    View.OnClickListener setOnButtonClickListener();
}
