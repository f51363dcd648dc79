package cn.lorrolor.api.inf.outer;

/**
 * 聊天窗口关闭按钮监听
 */
public interface OnCloseBtnClickListener {
    /**
     * Called when the close button is tapped, as the confirm dialog opens.
     */
    void OnCloseBtnClick();
}
