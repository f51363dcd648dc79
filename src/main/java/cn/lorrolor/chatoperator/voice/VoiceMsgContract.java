/*
 * Splits hold-to-talk voice messages into three roles. A presenter is bound to a view and the talk
 * button. The view shows recording state, finger position, volume and elapsed time. The model does
 * the recording and can be cancelled on stop.
 */
package cn.lorrolor.chatoperator.voice;

import android.view.View;

/**
 * 语音消息 MVP 约定
 */
public interface VoiceMsgContract {

    interface IVoicePresenter {
        void bindView(IVoiceView view, View inputBtn);

        void releaseView();

        void startRecord();

        void stopRecord(boolean isCancel);
    }

    interface IVoiceView {
        void onRecordStart();

        void onRecordStop();

        /** 手指在按钮区域内（松开发送） */
        void onTouchBottom();

        /** 手指移出到上方（松开取消） */
        void onTouchTop();

        void onVolumeChange(int volume);

        void onTimeUpdate(int second, String timeText);
    }

    interface IVoiceModel {
        void destory();

        boolean isRecording();

        void startRecord();

        void stopRecord(boolean cancel);
    }
}
