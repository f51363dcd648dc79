package cn.lorrolor.stt;

/**
 * 语音识别回调（主线程）
 */
public interface ISttView {

    /**
     * 识别引擎已销毁
     */
    void onIFlyDestroy();

    /**
     * 引擎初始化结果，0 为成功
     */
    void onInit(int code);

    /**
     * 音量，0-30
     */
    void onVolumeChanged(int volume);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    /**
     * 识别结果片段；isNowHasNextData 为 true 时后面还有片段，false 时是本次识别的最后一段
     */
    void onResult(String text, boolean isNowHasNextData);

    /**
     * 识别错误，20001 为网络不可用
     */
    void onError(int code);

    void onLost();
}
