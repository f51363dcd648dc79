/*
 * Plays a recorded video onto a given Surface through one shared MediaPlayer. getInstance lazily
 * creates the single instance. playMedia always stops and releases the previous player, then
 * prepares the new one asynchronously; the prepared callback starts playback and reports the
 * duration. stopMedia is the only teardown, and after it the field is null.
 */
package cn.lorrolor.video.camera;

import android.media.MediaPlayer;
import android.view.Surface;

import cn.lorrolor.video.OnMediaplayerPrepared;

/**
 * 录制完成后在预览画面上播放视频
 */
public class MediaPlayerManager {

    private static MediaPlayerManager instance;

    private MediaPlayer mediaPlayer;

    private MediaPlayerManager() {
    }

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /**
     * 在 surface 上播放 path；准备好后开始播放并回调时长，播放结束回调 completionListener
     */
    public void playMedia(Surface surface, String path, MediaPlayer.OnCompletionListener completionListener,
                          final OnMediaplayerPrepared preparedListener) {
        // Releasing the previous player first keeps at most one MediaPlayer alive at a time.
        stopMedia();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    if (preparedListener != null) {
                        preparedListener.onDuration(mp.getDuration());
                    }
                }
            });
            // Preparation runs asynchronously; playback starts only in onPrepared, so playMedia
            // returns before anything plays.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A bad path or surface is only logged; the half-built player is released so a later
            // call starts clean.
            stopMedia();
        }
    }

    public void stopMedia() {
        if (mediaPlayer != null) {
            try {
                // isPlaying can throw in some player states; the catch makes sure release and
                // nulling still happen.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
