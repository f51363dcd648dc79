/*
 * Plays a video full screen, from a local file or after downloading it. onCreate reads the
 * "videourl" and "localpath" extras. A non-empty local file plays at once; otherwise XNLoadVideo
 * downloads the URL into localPath, which is either given or built from the URL's MD5, and its
 * callback starts playback. When the player is prepared, startLoop runs XNTimer in ticks of
 * PLUSH_PROGRESS ms to drive the progress bar and seconds label. Taps toggle pause on both video
 * and timer, a long press pauses and opens a bottom dialog, and completion restarts video and
 * timer so playback loops.
 */
package cn.lorrolor.video;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.utils.MD5Util;
import cn.lorrolor.utils.base.GlobalUtil;
import cn.lorrolor.utils.base.GlobalUtilFactory;
import cn.lorrolor.utils.common.ToastUtils;
import cn.lorrolor.utils.common.XNTimer;

import com.lorrolor.xnchatui.R;

import java.io.File;

public class XNVideoPlayer extends NBaseActivity {

    private VideoView videoView;
    private ProgressBar progressVideo;
    private Button btn_play;
    private TextView time;
    private XNTimer xnTimer;
    /**
     * True while paused; changeStutas flips it, so callers set it to false first to force a pause.
     */
    private boolean isPause;//是否暂停
    /**
     * Duration in milliseconds, set in onPrepared; it stays 0 until the player is prepared.
     */
    private int MAX_RECORD_TIME;//视频总时长
    /**
     * Tick length in ms and the unit of progress values, so a progress value times 20 gives a
     * position in ms.
     */
    private int PLUSH_PROGRESS = 20;

    private String path;
    private String localPath;
    private ToastUtils toastUtils;

    private View selectView;
    private Dialog selectDialog;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_videoplayer;
    }

    /**
     * Set once a local file plays or a download reports a path; onResume seeks only when it is
     * true.
     */
    private boolean isLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPause = false;
        isLoaded = false;
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            path = bundle.getString("videourl", "");
            localPath = bundle.getString("localpath", "");
        }
        initView();
        initSelect();
        if (TextUtils.isEmpty(localPath) == false) {
            File file = new File(localPath);
            // A missing or empty file falls back to downloading the URL into that same localPath.
            if (file.length() != 0) {
                isLoaded = true;
                play();
            } else if (TextUtils.isEmpty(path) == false) {
                loadData();
            }
        } else if (TextUtils.isEmpty(path) == false) {
            // With no GlobalUtil available, no target path exists and nothing loads.
            GlobalUtil globalUtil = GlobalUtilFactory.getGlobalUtil();
            if (globalUtil != null) {
                String localPath = globalUtil.videodir_download;
                // 以视频地址的MD5作为本地文件名
                this.localPath = localPath + MD5Util.encode(path) + ".mp4";
                loadData();
            }
        }
    }


    /**
     * The dialog is built once and reused; its content view is set each time it is shown on a long
     * press.
     */
    private void initSelect() {
        LayoutInflater factory = LayoutInflater.from(this);
        selectView = factory.inflate(R.layout.nt_dialog_palyer, null);
        selectDialog = new Dialog(this, R.style.XNFullDialog);

        Window window = selectDialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams p = window.getAttributes();// 获取对话框当前的参数值
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Full width and wrap-content height, placed at the bottom of the screen.
            selectDialog.getWindow().setAttributes(p);
            Button save = (Button) selectView.findViewById(R.id.save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        // The toast appears only when the file exists, and the dialog closes
                        // either way.
                        toastUtils.showToast(XNVideoPlayer.this, "已下载至 " + localPath);
                    }
                    selectDialog.cancel();
                }
            });

            //进行控件初始化
            Button cancel = (Button) selectView.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.cancel();
                }
            });
        }
    }

    private void loadData() {
        new XNLoadVideo(localPath, new XNLoadVideo.LoadFinish() {
            @Override
            public void onFininshed(String filePath) {
                // An empty path from the loader leaves isLoaded false and nothing plays.
                if (TextUtils.isEmpty(filePath) == false) {
                    videoView.setVideoPath(filePath);
                    videoView.start();
                    videoView.requestFocus();
                    isLoaded = true;
                } else {
                    isLoaded = false;
                }
            }
        }).execute(new String[]{path});
    }

    private void initView() {
        toastUtils = new ToastUtils();
        xnTimer = new XNTimer();
        progressVideo = (ProgressBar) findViewById(R.id.pb_loading);
        RelativeLayout ll = (RelativeLayout) findViewById(R.id.videoplay_layout);
        time = (TextView) findViewById(R.id.vp_time);
        videoView = (VideoView) findViewById(R.id.vv_videoplayer);

        //返回按钮
        ImageView back = (ImageView) findViewById(R.id.vp_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                finish();
            }
        });

        //播放按钮
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStutas();
            }
        });

        //播放完成时
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sets the full tick count, which exceeds the bar's max, so the bar shows full;
                // reset and start then loop both timer and video.
                progressVideo.setProgress(MAX_RECORD_TIME / PLUSH_PROGRESS);
                reset();
                videoView.start();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning true marks every info event as handled.
                return true;
            }
        });

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeStutas();
            }
        });

        ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Forced to false so changeStutas always pauses before the dialog opens.
                isPause = false;
                changeStutas();
                selectDialog.show();
                selectDialog.setContentView(selectView);
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                MAX_RECORD_TIME = mp.getDuration();
                // The max is 90% of the tick count: a 5000 ms video has 250 ticks and gets max 250
                // - 25 = 225, so the bar fills 4500 ms into playback.
                progressVideo.setMax(MAX_RECORD_TIME / PLUSH_PROGRESS - MAX_RECORD_TIME / PLUSH_PROGRESS / 10);
                startLoop();
            }
        });
    }


    private void startLoop() {
        // Passes the tick length and the number of ticks spanning the duration (250 for 5000 ms);
        // the listener receives the tick number as progress.
        xnTimer.intervalTimeEnd(PLUSH_PROGRESS, MAX_RECORD_TIME / PLUSH_PROGRESS, new XNTimer.OnIntervalTimeEndListener() {
            @Override
            public void OnIntervalTimeEnd(int implementNumber) {
                progressVideo.setProgress(implementNumber);
                // Converts ticks to a 1-based second: tick 120 gives 20*120/1000 + 1 = 3, shown as
                // "3'", and the value is capped at 10.
                int tempimplementNumber = PLUSH_PROGRESS * implementNumber / 1000 + 1;
                if (tempimplementNumber > 10) {
                    tempimplementNumber = 10;
                }
                time.setText(tempimplementNumber + "'");
            }
        });
    }

    /**
     * 刷新初始化参数
     */
    private void reset() {
        // Cancels first so that two loops never update the bar together.
        xnTimer.cancel();
        startLoop();
    }

    /**
     * 进行获取第一帧图像
     */
    public Bitmap getFirstImg() {
        // Reads a frame from the file at path, then deletes that file; it returns null when the
        // file is missing or empty.
        File file = new File(path);
        Bitmap bitmap = null;
        if (file.length() != 0) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(path);
            bitmap = media.getFrameAtTime();
            file.delete();
        }

        return bitmap;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && !videoView.isPlaying() && isLoaded == true) {
            // Seeks to where the timer reached, plus 500 ms: progress 100 gives 2500 ms; the video
            // stays paused with the play button shown.
            videoView.seekTo(progressVideo.getProgress() * PLUSH_PROGRESS + 500);
        }
    }


    public void play() {
        File file = new File(localPath);
        Log.i("lorrolor", file.length() / 1024 + "");
        videoView.setVideoPath(localPath); //本地文件播放
        videoView.start();
        videoView.requestFocus();
    }

    @Override
    protected void onStop() {
        // Forces a pause, which shows the play button and pauses the timer, so returning resumes
        // from a paused state.
        isPause = false;
        changeStutas();
        super.onStop();
    }

    private void changeStutas() {
        if (isPause) {
            isPause = false;
            videoView.start();
            btn_play.setVisibility(View.GONE);
        } else {
            isPause = true;
            videoView.pause();
            btn_play.setVisibility(View.VISIBLE);
        }

        // Keeps the timer paused or running in step with the video.
        xnTimer.setIntervalPause(isPause);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so "audio" service requests are answered by the application
        // context instead of this activity.
        super.attachBaseContext(new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name) {
                if ("audio".equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so no ticks reach the views after destruction.
        xnTimer.cancel();
        super.onDestroy();
    }
}
