/*
 * Stand-in for the speech-to-text add-on module cn.lorrolor.ntalkerchatstt (IFlySttHelper), which
 * cn.lorrolor.stt.SttProxy loads by reflection (public no-argument constructor) and which is not
 * in this project. It listens through the platform's android.speech.SpeechRecognizer and reports
 * to the ISttView on the main thread: the beginning of speech once the recorder is on, recognised
 * text as one last piece (flag false: no more data follows), volume on the 0-30 scale, 20001 for network
 * errors.
 */
package cn.lorrolor.ntalkerchatstt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import cn.lorrolor.stt.ISttPresenter;
import cn.lorrolor.stt.ISttView;

public class IFlySttHelper implements ISttPresenter {
    /** Error code the callers read as "network unavailable". */
    public static final int ERROR_NET_INVALID = 20001;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private SpeechRecognizer recognizer;
    private volatile ISttView view;
    private volatile boolean listening;

    public IFlySttHelper() {
    }

    @Override
    public void init(Context ctx, String appId, ISttView listener) {
        context = ctx.getApplicationContext();
        view = listener;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                if (recognizer == null) {
                    if (SpeechRecognizer.isRecognitionAvailable(context)) {
                        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                        recognizer.setRecognitionListener(new Listener());
                    } else {
                        code = -1;
                    }
                }
                ISttView v = view;
                if (v != null) {
                    v.onInit(code);
                }
            }
        });
    }

    @Override
    public void setViewListener(ISttView listener) {
        view = listener;
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    @Override
    public void startListening() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (recognizer == null) {
                    ISttView v = view;
                    if (v != null) {
                        v.onError(SpeechRecognizer.ERROR_CLIENT);
                    }
                    return;
                }
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                listening = true;
                recognizer.startListening(intent);
            }
        });
    }

    @Override
    public void stopListening() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (recognizer != null && listening) {
                    recognizer.stopListening();
                }
            }
        });
    }

    @Override
    public void destroy() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listening = false;
                if (recognizer != null) {
                    recognizer.destroy();
                    recognizer = null;
                }
                ISttView v = view;
                if (v != null) {
                    v.onIFlyDestroy();
                }
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            main.post(r);
        }
    }

    private class Listener implements RecognitionListener {
        /** The recorder is on: what the speech SDK reports as the beginning of speech. */
        @Override
        public void onReadyForSpeech(Bundle params) {
            ISttView v = view;
            if (v != null) {
                v.onBeginOfSpeech();
            }
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        /** Platform level in dB (about -2..10) onto the 0..30 volume scale. */
        @Override
        public void onRmsChanged(float rmsdB) {
            ISttView v = view;
            if (v != null) {
                v.onVolumeChanged((int) Math.max(0, Math.min(30, (rmsdB + 2f) * 2.5f)));
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            ISttView v = view;
            if (v != null) {
                v.onEndOfSpeech();
            }
        }

        @Override
        public void onError(int error) {
            listening = false;
            ISttView v = view;
            if (v != null) {
                boolean net = error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT;
                v.onError(net ? ERROR_NET_INVALID : error);
            }
        }

        @Override
        public void onResults(Bundle results) {
            listening = false;
            ISttView v = view;
            if (v == null) {
                return;
            }
            ArrayList<String> texts = results == null ? null
                    : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            boolean heard = texts != null && !texts.isEmpty() && texts.get(0) != null;
            v.onResult(heard ? texts.get(0) : "", false);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
