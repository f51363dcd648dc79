/*
 * Stand-in for the text-to-speech add-on module cn.lorrolor.ntalkerchattts (IFlyTtsHelper), which
 * cn.lorrolor.tts.TtsProxy loads by reflection (public no-argument constructor) and which is not
 * in this project. It speaks through the platform's android.speech.tts.TextToSpeech.
 */
package cn.lorrolor.ntalkerchattts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import cn.lorrolor.tts.ITTS;

public class IFlyTtsHelper implements ITTS {
    private TextToSpeech tts;
    private volatile boolean ready;
    /** Text queued before the engine was ready, or stopped by pause() for resume(). */
    private String pending;

    public IFlyTtsHelper() {
    }

    @Override
    public void init(Context context) {
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
                if (ready && pending != null) {
                    String text = pending;
                    pending = null;
                    speak(text);
                }
            }
        });
    }

    @Override
    public boolean isSpeaking() {
        return tts != null && ready && tts.isSpeaking();
    }

    @Override
    public void speak(String text) {
        if (tts == null || !ready) {
            pending = text;
            return;
        }
        pending = text;
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nt-tts");
    }

    @Override
    public void stop() {
        pending = null;
        if (tts != null) {
            tts.stop();
        }
    }

    /** The platform engine cannot pause: stops and keeps the text for resume(). */
    @Override
    public void pause() {
        if (tts != null && ready) {
            tts.stop();
        }
    }

    @Override
    public void resume() {
        if (pending != null && !isSpeaking()) {
            speak(pending);
        }
    }
}
