/*
 * Shows a recorded video for review before it is sent. Each time the screen resumes, it reads the
 * "path" extra, pulls a frame with MediaMetadataRetriever, shows it over the VideoView and saves
 * it to a file whose path goes into the static firstImg. Play hides the thumbnail and starts the
 * video, while a Timer posts PLAY_PROGRESS every 100 ms to the handler, which updates the progress
 * bar and the elapsed label on the main thread. Tapping the video rewinds it and brings the
 * thumbnail back; done sends firstImg and path as a video message, and both done and cancel finish
 * with a result code.
 */
package cn.lorrolor.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.utils.imageutil.BitmapUtil;

import com.lorrolor.xnchatui.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频预览界面
 */

public class VideoPreviewActivity extends Activity implements View.OnClickListener {

    private VideoView videoViewShow;
    private ImageView imageViewShow;
    private Button buttonDone;
    private Button buttonCancel;
    private Button buttonPlay;
    private TextView textViewCountDown;


    private ProgressBar progressVideo;
    private Bitmap bitmap;
    private Timer timer;//计时器
    /**
     * Elapsed whole seconds, recomputed on every PLAY_PROGRESS tick and zeroed whenever playback
     * starts or stops.
     */
    private int currentTime;
    /**
     * Static, so the saved frame path outlives this instance; initData falls back to it when no
     * bitmap is cached, and btn_done sends it.
     */
    public static String firstImg;
    private String path;
    private File file;


    private final static int PLAY_PROGRESS = 110;
    private static final int RES_CODE = 111;
    private static final int RES_CODE_CANCEL = 222;
    private RelativeLayout rlBottomRoot;


    private void assignViews() {
        videoViewShow = (VideoView) findViewById(R.id.vv_show);
        imageViewShow = (ImageView) findViewById(R.id.iv_show);
        buttonDone = (Button) findViewById(R.id.btn_done);
        buttonCancel = (Button) findViewById(R.id.btn_cancel);
        rlBottomRoot = (RelativeLayout) findViewById(R.id.rl_bottom_root);
        buttonPlay = (Button) findViewById(R.id.btn_play);
        textViewCountDown = (TextView) findViewById(R.id.tv_count_down);
        progressVideo = (ProgressBar) findViewById(R.id.pb_loading);
    }


    /**
     * Created on the main thread, so messages posted from the Timer's background thread are
     * handled where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_PROGRESS:
                    // Rounds both values up with different offsets: a 4300 ms duration gives
                    // (4300+1000)/1000 = 5, and a 2600 ms position gives (2600+1500)/1000 = 4.
                    int countSeconds = (videoViewShow.getDuration() + 1000) / 1000;//视频总时长
                    currentTime = (videoViewShow.getCurrentPosition() + 1500) / 1000;//当前播放到的时长
                    //添加进度条
                    progressVideo.setMax(videoViewShow.getDuration());
                    progressVideo.setProgress(videoViewShow.getCurrentPosition());
                    //设置已播放时长
                    if (currentTime < 8) {
                        textViewCountDown.setText("00:0" + (currentTime));
                    } else {
                        // The prefix is always the single digit form "00:0", and from 8 upward one
                        // second is taken off, so currentTime 8 shows "00:07".
                        textViewCountDown.setText("00:0" + (currentTime - 1));
                    }
                    // Once playback has ended with a known duration, the bar is pinned full and
                    // the timer is cancelled so no further ticks arrive.
                    if (videoViewShow.isPlaying() == false && countSeconds > 0) {
                        progressVideo.setProgress(videoViewShow.getDuration());
                        if (timer != null) {
                            timer.cancel();
                        }
                    }

                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_activity_video_attestation_upload);
        assignViews();
        initView();
    }


    /**
     * 初始化一些视图的设置
     */
    public void initView() {
        buttonDone.setOnClickListener(this);
        buttonPlay.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        videoViewShow.setOnClickListener(this);
        textViewCountDown.setText("00:00");

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoViewShow.getLayoutParams();
        // Gives the video a 3:4 portrait box from the screen width, e.g. 1080 px wide gives 1440
        // px high; the same params go to the ImageView so the thumbnail covers the video exactly.
        layoutParams.height = width * 4 / 3;
        videoViewShow.setLayoutParams(layoutParams);
        imageViewShow.setLayoutParams(layoutParams);


        FrameLayout.LayoutParams rlBottomRootLayoutParams = (FrameLayout.LayoutParams) rlBottomRoot.getLayoutParams();
        // Integer division runs first: 1080 / 3 = 360, times 2 gives 720 px.
        rlBottomRootLayoutParams.height = width / 3 * 2;
        rlBottomRoot.setLayoutParams(rlBottomRootLayoutParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because initData runs on every resume, the frame is extracted again and written to a new
        // file each time the screen comes back.
        initData();
    }

    /**
     * 数据的初始化
     */
    public void initData() {
        imageViewShow.setVisibility(View.VISIBLE);
        try {
            //若bitmap不为空，使用bitmap
            if (null != bitmap) {
                imageViewShow.setImageBitmap(bitmap);
            } else {
                //若为空,使用firstImg
                Bitmap bitmap = BitmapFactory.decodeFile(firstImg);
                if (null != bitmap) {
                    imageViewShow.setImageBitmap(bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                path = bundle.getString("path", "");
                file = new File(path);
            }
        }

        //文件不为空
        if (file.length() != 0) {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(path);
            /** 获取视频中的第一帧图片 */
            bitmap = media.getFrameAtTime();
            imageViewShow.setImageBitmap(bitmap);
            /** 保存第一帧图片到本地并赋值firstImg为文件路径 */
            try {
                // The name carries the current time, so each call writes a separate image, and
                // firstImg then points to the newest one.
                firstImg = BitmapUtil.saveImg(bitmap, System.currentTimeMillis() + "v.jpg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 播放视频
     */
    private void playVideo() {
        textViewCountDown.setText("00:00");
        progressVideo.setProgress(0);
        // Setting the path again makes each play start from the beginning.
        videoViewShow.setVideoPath(path);
        videoViewShow.start();
        videoViewShow.requestFocus();
        videoViewShow.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //如果播放完，则显示播放键
                if (videoViewShow.isPlaying() == false) {
                    buttonPlay.setVisibility(View.VISIBLE);
                }
            }
        });
        //设置计时器
        currentTime = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(PLAY_PROGRESS);
            }
        }, 0, 100);
    }

    /**
     * 停止播放
     */
    private void stopVideo() {
        textViewCountDown.setText("00:00");
        progressVideo.setProgress(0);
        // Setting the path without start() rewinds the video and leaves it idle; since onPause
        // also calls this, leaving the screen rewinds playback.
        videoViewShow.setVideoPath(path);
        buttonPlay.setVisibility(View.VISIBLE);
        currentTime = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            //发送
            NLogger.t("视频").i("视频,firstImg=" + firstImg + "，path=" + path);
            // The message is sent before the result is set and the screen closes.
            NSDKMsgUtils.getInstance().sendVideoMsg(firstImg, path, 0.0F);
            //关闭
            setResult(RES_CODE);
            finish();
        } else if (v.getId() == R.id.btn_play) {
            buttonPlay.setVisibility(View.GONE);
            imageViewShow.setVisibility(View.GONE);
            playVideo();
        } else if (v.getId() == R.id.btn_cancel) {
            setResult(RES_CODE_CANCEL);
            finish();
        } else if (v.getId() == R.id.vv_show) {
            // Playback is stopped before stopVideo rewinds the video, and the thumbnail is brought
            // back over it.
            videoViewShow.stopPlayback();
            stopVideo();
            imageViewShow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoViewShow.stopPlayback();
    }


    @Override
    protected void onPause() {
        super.onPause();
        stopVideo();
    }
}
