package cn.lorrolor.video;

/**
 * 视频播放准备完成的回调
 */
public interface OnMediaplayerPrepared {

    /**
     * @param time 视频时长（毫秒）
     */
    void onDuration(int time);
}
