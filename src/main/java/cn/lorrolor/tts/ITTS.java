/*
 * Text-to-speech contract: initialise it with a context, speak a text, query whether it is
 * speaking, and stop, pause or resume playback.
 */
package cn.lorrolor.tts;

import android.content.Context;

/**
 * 文字转语音接口；TtsProxy 通过反射加载实现类并转发调用
 */
public interface ITTS {

    void init(Context context);

    boolean isSpeaking();

    void speak(String text);

    void stop();

    void resume();

    void pause();
}
