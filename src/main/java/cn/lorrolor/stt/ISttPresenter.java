/*
 * Contract for a speech-recognition engine: initialise it with a context, app id and ISttView
 * callback, swap that callback, start, stop and query listening, and destroy it.
 */
package cn.lorrolor.stt;

import android.content.Context;

/**
 * 语音识别接口；SttProxy 通过反射加载实现类
 */
public interface ISttPresenter {

    void init(Context context, String appId, ISttView listener);

    void setViewListener(ISttView listener);

    boolean isListening();

    void startListening();

    void stopListening();

    void destroy();
}
