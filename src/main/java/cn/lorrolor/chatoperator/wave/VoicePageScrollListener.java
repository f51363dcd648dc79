/*
 * Tells the outer view when voice recording starts and stops, so paging can be blocked.
 */
package cn.lorrolor.chatoperator.wave;

/**
 * 语音页录音开始/结束时通知外层（录音时禁止翻页）
 */
public interface VoicePageScrollListener {
    void startRecorder();

    void stopRecorder();
}
