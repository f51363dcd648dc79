package cn.lorrolor.chatoperator.base;

/**
 * 输入面板事件：面板的各个状态（ChatOperator、快捷栏、各功能 Fragment 共用）
 */
public interface IChatOperatorEvent {

    /**
     * 输入面板状态
     */
    enum ExtensionStatus {
        HIDE,       // 全部收起
        INPUT,      // 键盘输入
        VOICE,      // 按住说话
        /**
         * STT_EDIT and STT_SEND differ only in whether recognized text is edited before sending.
         */
        STT_EDIT,   // 语音转文字，编辑后发送
        STT_SEND,   // 语音转文字，直接发送
        EMOJI,      // 表情
        PLUS,       // 加号功能
        ALBUM       // 相册拍照
    }
}
